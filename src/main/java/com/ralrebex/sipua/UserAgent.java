/*
 * Speaks SIP over one UDP socket to the server named in Constant: registration and refresh, calls,
 * texts, GPS reports, group and floor operations, temporary and custom groups. A receiver thread
 * parses each datagram and hands it to the single-threaded sip executor, where transactions, call
 * and groupLegs are read and changed. Each tracked request is keyed by Call-ID plus CSeq and
 * resent until a final answer or a timeout. Results reach the app's listeners through posts to the
 * main thread.
 */
package com.ralrebex.sipua;

import android.content.Context;
import android.media.AudioManager;

import com.aldarex.bean.CallListener;
import com.aldarex.bean.GroupCallListener;
import com.aldarex.bean.GrpMember;
import com.aldarex.bean.MessageListener;
import com.aldarex.bean.PttGroup;
import com.aldarex.bean.RegisterListener;
import com.aldarex.helper.Constant;
import com.aldarex.helper.GQTHelper;
import com.ralrebex.customgroup.CustomGroupResult;
import com.ralrebex.customgroup.CustomGroupType;
import com.ralrebex.location.GpsInfo;
import com.ralrebex.location.MyLocationManager;
import com.ralrebex.sipua.ui.Receiver;
import com.ralrebex.utils.LogUtil;

import org.zoolu.tools.GroupListInfo;
import org.zoolu.tools.MyLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The SIP user agent (stubs/WIRE.md): registration and its refresh, calls, texts, GPS reports,
 * group calls, the floor, temporary and custom groups. One UDP socket; datagrams are read on a
 * thread of their own and every state change runs on the "sip" thread; listeners are called on the
 * main thread.
 */
public class UserAgent {

	private static final String TAG = "UserAgent";

	/** Sends of a request that gets no answer, one second apart. */
	private static final int TRIES = 3;

	/**
	 * Callback for one sent request: onAnswer runs on the sip thread for each matching response,
	 * provisional ones included, and onTimeout once the last resend goes unanswered.
	 */
	private interface Answer {
		void onAnswer(SipMessage r);

		void onTimeout();
	}

	/**
	 * One outstanding request; sent counts transmissions so far and retry is the pending resend
	 * check, cancelled when a matching response arrives.
	 */
	private static class Transaction {
		SipMessage req;
		Answer answer;
		int sent;
		ScheduledFuture<?> retry;
	}

	/** A call, or the leg of a group or temporary group call that the server invited us to. */
	private static class Leg {
		String callId;
		String peer;
		/**
		 * X-Call-Type number for ordinary calls; group and temporary legs leave it 0.
		 */
		int type;
		boolean incoming;
		/**
		 * An incoming leg is answered by replying 200 to its saved invite at from; an outgoing one
		 * when a 2xx arrives.
		 */
		boolean answered;
		SipMessage invite;
		InetSocketAddress from;
		String tmp;
	}

	private DatagramSocket socket;
	/**
	 * One thread runs every exec'd task and every scheduled resend or refresh in turn, so the
	 * fields below need no locks.
	 */
	private final ScheduledThreadPoolExecutor sip = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "sip");
			t.setDaemon(true);
			return t;
		}
	});
	/**
	 * Cleared by close so the receiver loop ends and the receive error caused by closing is not
	 * logged.
	 */
	private volatile boolean running;
	/**
	 * Keyed by the request's "Call-ID CSeq", which SipMessage.response copies into the answer.
	 */
	private final Map<String, Transaction> transactions = new HashMap<String, Transaction>();
	private InetSocketAddress server;
	/**
	 * Raised by request() for each request, so keys in transactions stay distinct even within one
	 * Call-ID.
	 */
	private int cseq;
	/**
	 * Every REGISTER, refresh and logout reuses this Call-ID.
	 */
	private final String regCallId = newCallId();

	private volatile boolean registered;
	/**
	 * Set only while a register() call awaits its first final answer or timeout; onRegisterTimeout
	 * uses it to tell a failed first attempt from a missed refresh.
	 */
	private RegisterListener pendingListener;
	/**
	 * Seconds taken from the last 200's Expires header; the refresh fires after half of it.
	 */
	private int expires = 60;
	/**
	 * Unanswered refreshes in a row; reset by a 200.
	 */
	private int missed;
	private ScheduledFuture<?> refresh;

	/**
	 * At most one ordinary call; incoming INVITEs get 486 while it is set.
	 */
	private Leg call;
	/**
	 * Volatile because isTmpCallClosed reads it from other threads.
	 */
	private volatile Leg tmpCall;
	/**
	 * Group call legs by group ID; a later INVITE for the same group replaces the earlier leg.
	 */
	private final Map<String, Leg> groupLegs = new HashMap<String, Leg>();

	private final PttGrps mPttGrps = new PttGrps();
	private volatile PttGrp mCurGrp;
	/**
	 * The last REGISTER body that groups parsed, so a refresh with the same body skips parsing and
	 * listener calls.
	 */
	private String lastGroupBody = "";

	/**
	 * Must run before any other call, or sends are dropped with a log; if the socket cannot be
	 * opened, running stays false and no receiver starts.
	 */
	void start() {
		// Pending resends and refreshes are dropped on shutdown instead of running.
		sip.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		try {
			socket = new DatagramSocket();
		} catch (IOException e) {
			MyLog.e(TAG, "no socket: " + e);
			return;
		}
		running = true;
		Thread receiver = new Thread(new Runnable() {
			@Override
			public void run() {
				receive();
			}
		}, "sip-receive");
		receiver.setDaemon(true);
		receiver.start();
	}

	/**
	 * Logs out when registered, then closes the socket.
	 */
	void stop() {
		// Queued on the sip thread so it runs after earlier work; without a registration or server
		// it closes at once.
		exec(new Runnable() {
			@Override
			public void run() {
				cancelRefresh();
				pendingListener = null;
				if (!registered || server == null) {
					close();
					return;
				}
				// Cleared before the logout so isRegistered turns false right away; Expires 0 asks
				// the server to drop the registration.
				registered = false;
				SipMessage m = request("REGISTER", Constant.userName, regCallId);
				m.set("X-Password", Constant.password).set("Expires", 0);
				send(m, new Answer() {
					@Override
					public void onAnswer(SipMessage r) {
						// Provisional answers are ignored; the socket closes on the first final
						// answer or after three unanswered sends.
						if (r.code >= 200) {
							LogUtil.makeLog(TAG, "logged out " + r.code);
							close();
						}
					}

					@Override
					public void onTimeout() {
						close();
					}
				});
			}
		});
	}

	/**
	 * After shutdown, later exec calls are rejected and logged as engine stopped.
	 */
	private void close() {
		running = false;
		if (socket != null) {
			socket.close();
		}
		sip.shutdown();
	}

	public boolean isRegistered() {
		return registered;
	}

	// Registration

	/**
	 * REGISTERs with Constant's account; the listener, if any, hears how the first answer went.
	 */
	void register(final RegisterListener listener) {
		// Resolves Constant.server on the sip thread, since the lookup can block; a new call
		// replaces any listener still waiting.
		exec(new Runnable() {
			@Override
			public void run() {
				pendingListener = listener;
				try {
					server = new InetSocketAddress(InetAddress.getByName(Constant.server), Constant.port);
				} catch (IOException e) {
					MyLog.e(TAG, "unknown server " + Constant.server);
					// Reason codes here and below are strings handed to the listener as they are.
					registerFailed("44");
					return;
				}
				sendRegister();
			}
		});
	}

	/**
	 * Serves the first REGISTER and each refresh; each send takes a new CSeq under regCallId.
	 */
	private void sendRegister() {
		SipMessage m = request("REGISTER", Constant.userName, regCallId);
		m.set("X-Password", Constant.password).set("Expires", 60);
		send(m, new Answer() {
			@Override
			public void onAnswer(SipMessage r) {
				if (r.code >= 200) {
					onRegisterAnswer(r);
				}
			}

			@Override
			public void onTimeout() {
				onRegisterTimeout();
			}
		});
	}

	/**
	 * A non-200 final answer clears registration and stops refreshing; 404, then 403 or 410, then
	 * any other code each give their own reason string.
	 */
	private void onRegisterAnswer(SipMessage r) {
		if (r.code != 200) {
			registered = false;
			cancelRefresh();
			registerFailed(r.code == 404 ? "46" : r.code == 403 || r.code == 410 ? "47" : "49");
			return;
		}
		registered = true;
		missed = 0;
		// A missing or non-numeric Expires keeps 60 seconds.
		expires = SipMessage.intValue(r.header("Expires"), 60);
		String date = r.header("Date");
		if (date != null) {
			try {
				// Local minus server time: local 10:00:05 against Date 10:00:00 gives 5000, which
				// received() subtracts to stamp messages in server time.
				SipdroidEngine.serverTimeVal = System.currentTimeMillis()
						- ZonedDateTime.parse(date, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
			} catch (RuntimeException e) {
				MyLog.e(TAG, "bad Date " + date);
			}
		}
		LogUtil.makeLog(TAG, "registered, expires " + expires);
		// Runs on every 200, refreshes included, but skips a body equal to the last one.
		groups(r.body);
		scheduleRefresh();
		// Taken and cleared so only the first answer of a register() call reaches its listener;
		// refresh answers find it null.
		final RegisterListener l = pendingListener;
		pendingListener = null;
		if (l != null) {
			post(new Runnable() {
				@Override
				public void run() {
					l.onRegisterSuccess();
				}
			});
		}
	}

	/**
	 * While a register() call waits, three unanswered sends fail it with no retry; otherwise the
	 * missed refresh is counted, reported to the location manager and retried after the usual
	 * interval.
	 */
	private void onRegisterTimeout() {
		registered = false;
		if (pendingListener != null) {
			registerFailed("45");
			return;
		}
		missed++;
		MyLog.e(TAG, "refresh unanswered " + missed);
		MyLocationManager.getDefault().onHeartBeatTimeout(missed);
		scheduleRefresh();
	}

	private void registerFailed(final String reason) {
		final RegisterListener l = pendingListener;
		pendingListener = null;
		MyLog.e(TAG, "register failed " + reason);
		if (l != null) {
			post(new Runnable() {
				@Override
				public void run() {
					l.onRegisterFailed(reason);
				}
			});
		}
	}

	/**
	 * Half of expires, at least one second: expires 60 gives 30000 ms, expires 1 gives 1000 ms;
	 * cancelling first keeps one refresh scheduled at most.
	 */
	private void scheduleRefresh() {
		cancelRefresh();
		refresh = sip.schedule(new Runnable() {
			@Override
			public void run() {
				sendRegister();
			}
		}, Math.max(1000L, expires * 500L), TimeUnit.MILLISECONDS);
	}

	private void cancelRefresh() {
		if (refresh != null) {
			// false lets a refresh already running finish.
			refresh.cancel(false);
			refresh = null;
		}
	}

	// Calls

	void call(final String num, final int type) {
		exec(new Runnable() {
			@Override
			public void run() {
				// A second call() while one is active is logged and dropped with no listener call.
				if (call != null) {
					MyLog.e(TAG, "call() while in a call");
					return;
				}
				final Leg leg = new Leg();
				leg.callId = newCallId();
				leg.peer = num;
				leg.type = type;
				// Set before sending so the answer finds call == leg; Receiver.call_state follows
				// the same numbers passed to callState.
				call = leg;
				Receiver.call_state = 2;
				callState(2, leg);
				SipMessage inv = request("INVITE", num, leg.callId);
				inv.set("X-Call-Type", type);
				leg.invite = inv;
				send(inv, new Answer() {
					@Override
					public void onAnswer(SipMessage r) {
						// Ignores provisional answers and answers for a leg that has since ended
						// or been replaced.
						if (r.code < 200 || call != leg) {
							return;
						}
						// A 2xx is ACKed and moves the call to state 3; 3xx and above, or three
						// unanswered sends, end it with state 0.
						if (r.code < 300) {
							ack(leg);
							leg.answered = true;
							Receiver.call_state = 3;
							callState(3, leg);
						} else {
							endCall(leg);
						}
					}

					@Override
					public void onTimeout() {
						if (call == leg) {
							endCall(leg);
						}
					}
				});
			}
		});
	}

	/**
	 * Sent raw, outside transactions, so it is never resent; its CSeq takes the INVITE's number
	 * with method ACK, e.g. "7 INVITE" gives "7 ACK".
	 */
	private void ack(Leg leg) {
		SipMessage ack = request("ACK", leg.peer, leg.callId);
		ack.set("CSeq", leg.invite.header("CSeq").split(" ")[0] + " ACK");
		sendRaw(ack.toBytes(), server);
	}

	private void endCall(Leg leg) {
		call = null;
		Receiver.call_state = 0;
		callState(0, leg);
	}

	public void hangup() {
		exec(new Runnable() {
			@Override
			public void run() {
				Leg leg = call;
				if (leg == null) {
					return;
				}
				// The message depends on the stage: an unanswered incoming call gets 603, an
				// unanswered outgoing one a CANCEL with the INVITE's CSeq number, an answered one
				// a BYE.
				if (leg.incoming && !leg.answered) {
					reply(leg.invite, 603, "Decline", leg.from);
				} else if (!leg.answered) {
					SipMessage cancel = request("CANCEL", leg.peer, leg.callId);
					cancel.set("CSeq", leg.invite.header("CSeq").split(" ")[0] + " CANCEL");
					send(cancel, null);
				} else {
					send(request("BYE", leg.peer, leg.callId), null);
				}
				// The call ends locally at once, without waiting for the server's answer.
				endCall(leg);
			}
		});
	}

	public void accept() {
		exec(new Runnable() {
			@Override
			public void run() {
				Leg leg = call;
				// Only an incoming call not yet answered is accepted; the 200 goes to the address
				// its INVITE came from.
				if (leg == null || !leg.incoming || leg.answered) {
					return;
				}
				reply(leg.invite, 200, "OK", leg.from);
				leg.answered = true;
				Receiver.call_state = 3;
				callState(3, leg);
			}
		});
	}

	public void info(final char c, final int duration) {
		exec(new Runnable() {
			@Override
			public void run() {
				Leg leg = call;
				if (leg == null) {
					return;
				}
				SipMessage m = request("INFO", leg.peer, leg.callId);
				m.set("Content-Type", "application/dtmf-relay");
				// Body such as Signal=5 and Duration=250 on the current call's Call-ID; nothing is
				// sent without a call.
				m.body = SipMessage.fields("Signal", String.valueOf(c), "Duration", String.valueOf(duration));
				send(m, null);
			}
		});
	}

	/**
	 * Toggles the microphone.
	 *
	 * @return whether it is muted now
	 */
	public boolean muteMediaApplication() {
		AudioManager am = (AudioManager) SipUAApp.getAppContext().getSystemService(Context.AUDIO_SERVICE);
		// Sets the opposite of the current state, so two calls restore the start.
		boolean mute = !am.isMicrophoneMute();
		am.setMicrophoneMute(mute);
		return mute;
	}

	/**
	 * @param mode AudioManager mode; 0 with the loudspeaker on, 2 with it off
	 */
	public void speakerMediaApplication(int mode) {
		AudioManager am = (AudioManager) SipUAApp.getAppContext().getSystemService(Context.AUDIO_SERVICE);
		am.setMode(mode);
		// Speakerphone is on only for mode 0.
		am.setSpeakerphoneOn(mode == 0);
	}

	/**
	 * Maps 1 to incoming, 2 outgoing, 3 in call and anything else to idle; the listener is fetched
	 * when the post runs, and a missing one drops the event.
	 */
	private void callState(final int state, final Leg leg) {
		post(new Runnable() {
			@Override
			public void run() {
				CallListener l = GQTHelper.getInstance().getCallEngine().getCallListener();
				if (l == null) {
					return;
				}
				switch (state) {
				case 1:
					l.onCallInComing(leg.type, leg.peer);
					break;
				case 2:
					l.onCallOutGoing(leg.type, leg.peer);
					break;
				case 3:
					l.onCallInCall(leg.type, leg.peer);
					break;
				default:
					l.onCallIdle(leg.type, leg.peer);
					break;
				}
			}
		});
	}

	// Messages

	/**
	 * @return the E_id sent, msgID
	 */
	public String SendTextMessage(final String num, final String text, final String msgID) {
		// Sending happens later on the sip thread, so the returned msgID only means the request
		// was queued; sendResult reports 1 for a 2xx and 0 for any other final answer or a
		// timeout.
		exec(new Runnable() {
			@Override
			public void run() {
				SipMessage m = request("MESSAGE", num, newCallId());
				m.set("X-Eid", msgID).set("Content-Type", "text/plain");
				m.body = text;
				send(m, new Answer() {
					@Override
					public void onAnswer(SipMessage r) {
						if (r.code >= 200) {
							sendResult(msgID, r.code < 300 ? 1 : 0);
						}
					}

					@Override
					public void onTimeout() {
						sendResult(msgID, 0);
					}
				});
			}
		});
		return msgID;
	}

	private static void sendResult(final String E_id, final int result) {
		post(new Runnable() {
			@Override
			public void run() {
				MessageListener l = GQTHelper.getInstance().getMessageEngine().getMessageListener();
				if (l != null) {
					l.onSendMessageResult(E_id, result);
				}
			}
		});
	}

	/**
	 * The text of a picture that has been uploaded as name.
	 */
	public void SendPictureMessage(final String num, final String text, final String E_id, final String name) {
		exec(new Runnable() {
			@Override
			public void run() {
				SipMessage m = request("MESSAGE", num, newCallId());
				m.set("X-Eid", E_id).set("X-Picture", name).set("Content-Type", "text/plain");
				m.body = text;
				// Sent with no Answer: still resent up to three times, but no result is reported.
				send(m, null);
			}
		});
	}

	public void sendGpsInfo(final GpsInfo info) {
		exec(new Runnable() {
			@Override
			public void run() {
				SipMessage m = request("MESSAGE", "gps", newCallId());
				m.set("X-Eid", info.E_id).set("Content-Type", "application/gps");
				m.body = SipMessage.fields("lon", String.valueOf(info.longitude), "lat", String.valueOf(info.latitude), "time",
						String.valueOf(info.time), "speed", String.valueOf(info.speed));
				send(m, new Answer() {
					@Override
					public void onAnswer(SipMessage r) {
						// Success is reported with the X-Eid the answer carries; a 200 without it
						// is ignored.
						if (r.code == 200 && r.header("X-Eid") != null) {
							MyLocationManager.getDefault().onSendSuccess(r.header("X-Eid"));
						}
					}

					@Override
					public void onTimeout() {
						MyLog.e(TAG, "gps report unanswered " + info.E_id);
					}
				});
			}
		});
	}

	// Groups

	public PttGrps GetAllGrps() {
		return mPttGrps;
	}

	public PttGrp GetCurGrp() {
		return mCurGrp;
	}

	public PttGrp GetGrpByID(String grpID) {
		return mPttGrps.get(grpID);
	}

	public PttGrp getGrpById(String grpID) {
		return mPttGrps.get(grpID);
	}

	/**
	 * @param toServer ask the server to switch; false switches here only
	 */
	public void SetCurGrp(final PttGrp grp, final boolean toServer) {
		if (grp == null) {
			return;
		}
		// The local switch sets mCurGrp on the caller's thread and notifies at once; the server
		// switch changes it only when a 200 names, in its cur field, a known group other than the
		// current one.
		if (!toServer) {
			mCurGrp = grp;
			grpChanged();
			return;
		}
		groupOp(grp.grpID, new Answer() {
			@Override
			public void onAnswer(SipMessage r) {
				PttGrp cur = mPttGrps.get(r.fields().get("cur"));
				if (r.code == 200 && cur != null && cur != mCurGrp) {
					mCurGrp = cur;
					grpChanged();
				}
			}

			@Override
			public void onTimeout() {
				MyLog.e(TAG, "setcur unanswered");
			}
		}, "op", "setcur");
	}

	/**
	 * Asks for the floor of the current group (down) or gives it back.
	 */
	public void OnPttKey(final boolean down) {
		// Captured now, so the answer updates this group even if the current group changes
		// meanwhile.
		PttGrp grp = mCurGrp;
		if (grp == null) {
			MyLog.e(TAG, "OnPttKey() without a group");
			return;
		}
		groupOp(grp.grpID, new Answer() {
			@Override
			public void onAnswer(final SipMessage r) {
				final Map<String, String> f = r.fields();
				// granted sets state 3; released drops to 2 only from 3, so a state set by the
				// server in between is kept.
				if ("granted".equals(f.get("result"))) {
					grp.state = 3;
				} else if ("released".equals(f.get("result")) && grp.state == 3) {
					grp.state = 2;
				}
				post(new Runnable() {
					@Override
					public void run() {
						GroupCallListener l = groupListener();
						if (l == null) {
							return;
						}
						if ("granted".equals(f.get("result"))) {
							l.onPttRequestSuccess();
						} else if ("released".equals(f.get("result"))) {
							l.onPttReleaseSuccess();
						} else {
							// Any other result is reported as a failure with the body's code, or
							// the SIP status when the body has none.
							l.onPttRequestFailed(f.get("code") == null ? String.valueOf(r.code) : f.get("code"));
						}
					}
				});
			}

			@Override
			public void onTimeout() {
				MyLog.e(TAG, "floor op unanswered");
			}
		}, "op", down ? "floor-request" : "floor-release");
	}

	public void answerGroupCall(final PttGrp grp) {
		if (grp == null) {
			return;
		}
		// The join INFO is queued before the 200 to the pending INVITE, and the single thread
		// keeps that order.
		groupOp(grp.grpID, null, "op", "join");
		exec(new Runnable() {
			@Override
			public void run() {
				Leg leg = groupLegs.get(grp.grpID);
				if (leg != null && !leg.answered) {
					leg.answered = true;
					reply(leg.invite, 200, "OK", leg.from);
				}
			}
		});
	}

	public void grouphangup(final PttGrp grp) {
		if (grp == null) {
			return;
		}
		exec(new Runnable() {
			@Override
			public void run() {
				// The leg is removed even if answered, but only an unanswered one gets 603; the
				// leave INFO is queued after this task.
				Leg leg = groupLegs.remove(grp.grpID);
				if (leg != null && !leg.answered) {
					reply(leg.invite, 603, "Decline", leg.from);
				}
			}
		});
		groupOp(grp.grpID, null, "op", "leave");
	}

	/**
	 * Every group operation is an INFO to the group ID with a key=value body from the pairs, e.g.
	 * op=setcur; a null answer sends it without reporting.
	 */
	private void groupOp(final String grpID, final Answer answer, final String... fields) {
		exec(new Runnable() {
			@Override
			public void run() {
				SipMessage m = request("INFO", grpID, newCallId());
				m.set("Content-Type", "application/ptt");
				m.body = SipMessage.fields(fields);
				send(m, answer);
			}
		});
	}

	/** The group list of a REGISTER answer: grp=id,name / member=grpId,num,name / cur=id lines. */
	private void groups(String body) {
		if (body == null || body.equals(lastGroupBody)) {
			return;
		}
		lastGroupBody = body;
		List<PttGrp> list = new ArrayList<PttGrp>();
		Map<String, ArrayList<GroupListInfo>> members = new HashMap<String, ArrayList<GroupListInfo>>();
		String cur = null;
		for (String line : body.split("\n")) {
			line = line.trim();
			if (line.startsWith("grp=")) {
				String[] p = line.substring(4).split(",", 2);
				// Existing PttGrp objects are reused by ID so their state and identity survive a
				// new list; only the name is updated.
				PttGrp grp = mPttGrps.get(p[0]);
				if (grp == null) {
					grp = new PttGrp(p[0], p.length > 1 ? p[1] : p[0]);
				} else if (p.length > 1) {
					grp.grpName = p[1];
				}
				list.add(grp);
				members.put(p[0], new ArrayList<GroupListInfo>());
			} else if (line.startsWith("member=")) {
				// Limit 3 keeps commas in the name: member=g1,100,Ann,B gives group g1, number
				// 100, name "Ann,B".
				String[] p = line.substring(7).split(",", 3);
				// A member line is kept only after its group's grp line; others are dropped.
				if (p.length == 3 && members.get(p[0]) != null) {
					members.get(p[0]).add(new GroupListInfo(null, p[1], p[2]));
				}
			} else if (line.startsWith("cur=")) {
				cur = line.substring(4);
			}
		}
		for (PttGrp grp : list) {
			ArrayList<GroupListInfo> infos = new ArrayList<GroupListInfo>();
			for (GroupListInfo info : members.get(grp.grpID)) {
				// Rebuilt after parsing so each record carries the group's final name in the first
				// field, where parsing put null.
				infos.add(new GroupListInfo(grp.grpName, info.getNumber(), info.getName()));
			}
			grp.members = infos;
		}
		// Groups missing from the body drop out of the list.
		mPttGrps.set(list);
		final List<PttGroup> all = new ArrayList<PttGroup>();
		for (PttGrp grp : list) {
			all.add(new PttGroup(grp));
		}
		post(new Runnable() {
			@Override
			public void run() {
				GroupCallListener l = groupListener();
				if (l != null) {
					l.onAllGrpsChanged(all);
				}
			}
		});
		// An absent or unknown cur picks the first group; with no groups mCurGrp becomes null and
		// no change is reported.
		PttGrp newCur = mPttGrps.get(cur);
		if (newCur == null && !list.isEmpty()) {
			newCur = list.get(0);
		}
		mCurGrp = newCur;
		if (newCur != null) {
			grpChanged();
		}
	}

	/**
	 * Snapshots the current group and its members on the calling thread, then reports both on the
	 * main thread; mCurGrp must not be null.
	 */
	private void grpChanged() {
		final PttGrp cur = mCurGrp;
		final PttGroup grp = new PttGroup(cur);
		final List<GrpMember> members = new ArrayList<GrpMember>();
		for (GroupListInfo info : cur.members) {
			members.add(new GrpMember(info));
		}
		post(new Runnable() {
			@Override
			public void run() {
				GroupCallListener l = groupListener();
				if (l != null) {
					l.onGrpChanged(grp);
					l.onCurGrpMemberChanged(grp, members);
				}
			}
		});
	}

	private static GroupCallListener groupListener() {
		return GQTHelper.getInstance().getGroupEngine().getGroupCallListener();
	}

	// Temporary groups

	public void makeTmpGrpCall(final String name, final List<String> numbers) {
		exec(new Runnable() {
			@Override
			public void run() {
				final Leg leg = new Leg();
				leg.callId = newCallId();
				leg.peer = "tmpgrp";
				// The new leg takes tmpCall before sending; tmpState reports 1 while the INVITE is
				// out, 2 once answered and 0 when it ends.
				tmpCall = leg;
				tmpState(1);
				SipMessage inv = request("INVITE", "tmpgrp", leg.callId);
				inv.set("X-Call-Type", "tmpgrp").set("Content-Type", "application/ptt");
				// E.g. name=Team and members=101,102.
				inv.body = SipMessage.fields("name", name, "members", join(numbers));
				leg.invite = inv;
				send(inv, new Answer() {
					@Override
					public void onAnswer(SipMessage r) {
						if (r.code < 200 || tmpCall != leg) {
							return;
						}
						if (r.code < 300) {
							ack(leg);
							leg.answered = true;
							// The tmp field of the 200 body is kept in leg.tmp, which
							// hangupTmpGrpCall logs.
							leg.tmp = r.fields().get("tmp");
							tmpState(2);
						} else {
							tmpCall = null;
							tmpState(0);
						}
					}

					@Override
					public void onTimeout() {
						if (tmpCall == leg) {
							tmpCall = null;
							tmpState(0);
						}
					}
				});
			}
		});
	}

	public boolean isTmpCallClosed() {
		return tmpCall == null;
	}

	public void answerTmpGrpCall() {
		exec(new Runnable() {
			@Override
			public void run() {
				Leg leg = tmpCall;
				// Only an incoming, unanswered temporary call can be answered.
				if (leg != null && leg.incoming && !leg.answered) {
					leg.answered = true;
					reply(leg.invite, 200, "OK", leg.from);
					tmpState(2);
				}
			}
		});
	}

	/**
	 * Joins the temporary group call tmpNum from the group grp.
	 */
	public void JoinTmpGrpCall(final PttGrp grp, final String tmpNum) {
		// Joins through a group INFO rather than an INVITE, so grp must not be null; a 200 whose
		// result is joined gives an answered leg on the answer's Call-ID, which a later hangup
		// ends with BYE.
		groupOp(grp.grpID, new Answer() {
			@Override
			public void onAnswer(SipMessage r) {
				if (r.code == 200 && "joined".equals(r.fields().get("result"))) {
					Leg leg = new Leg();
					leg.callId = r.header("Call-ID");
					leg.peer = tmpNum;
					leg.tmp = tmpNum;
					leg.answered = true;
					tmpCall = leg;
					tmpState(2);
				}
			}

			@Override
			public void onTimeout() {
				MyLog.e(TAG, "jointmp unanswered");
			}
		}, "op", "jointmp", "tmp", tmpNum);
	}

	/**
	 * @param isResponse whether the hangup answers the far end; logged only
	 */
	public void hangupTmpGrpCall(final boolean isResponse) {
		exec(new Runnable() {
			@Override
			public void run() {
				Leg leg = tmpCall;
				LogUtil.makeLog(TAG, "hangupTmpGrpCall(" + isResponse + ") " + (leg == null ? "none" : leg.tmp));
				if (leg == null) {
					return;
				}
				// An unanswered incoming call is declined with 603, any other gets a BYE, and the
				// leg is dropped locally either way.
				if (leg.incoming && !leg.answered) {
					reply(leg.invite, 603, "Decline", leg.from);
				} else {
					send(request("BYE", leg.peer, leg.callId), null);
				}
				tmpCall = null;
				tmpState(0);
			}
		});
	}

	public void rejectTmpGrpCall() {
		exec(new Runnable() {
			@Override
			public void run() {
				Leg leg = tmpCall;
				// Unlike hangupTmpGrpCall, acts only on an incoming, unanswered temporary call.
				if (leg != null && leg.incoming && !leg.answered) {
					reply(leg.invite, 603, "Decline", leg.from);
					tmpCall = null;
					tmpState(0);
				}
			}
		});
	}

	private void tmpState(final int state) {
		post(new Runnable() {
			@Override
			public void run() {
				GroupCallListener l = groupListener();
				if (l != null) {
					l.onTempGroupCallState(state);
				}
			}
		});
	}

	// Custom groups

	/**
	 * @param name      for CREATE "user,displayname,,name", else "creator,creatorName,grpNum,name"
	 * @param quitAlias the group left by EXIT_CURRENT_CUSTOM_GROUP, else ""
	 */
	public void SendCustomGroupMessage(final CustomGroupType type, final String name, final String members, final String user,
			final String quitAlias, final String extra) {
		exec(new Runnable() {
			@Override
			public void run() {
				SipMessage m = request("MESSAGE", "customgroup", newCallId());
				m.set("Content-Type", "application/custom-group");
				// A null value becomes an empty field, since SipMessage.fields writes nothing
				// after the = for null; the outcome returns later as a MESSAGE from customgroup.
				m.body = SipMessage.fields("type", type.name(), "name", name, "members", members, "user", user, "quit", quitAlias);
				send(m, null);
			}
		});
	}

	/**
	 * Reads members as number:name pairs: 101:Ann,102 gives (101, Ann) and (102, 102); PttGrps
	 * updates its map before the group listener hears.
	 */
	private void customGroupResult(SipMessage m) {
		Map<String, String> f = m.fields();
		List<GroupListInfo> infos = new ArrayList<GroupListInfo>();
		String members = f.get("members");
		if (members != null) {
			for (String member : members.split(",")) {
				if (!member.isEmpty()) {
					String[] p = member.split(":", 2);
					infos.add(new GroupListInfo(f.get("name"), p[0], p.length > 1 ? p[1] : p[0]));
				}
			}
		}
		final CustomGroupResult result = mPttGrps.parseCustomGroup(f, infos);
		// An unknown result value stops here with no group listener call.
		if (result == null) {
			return;
		}
		// A missing or non-numeric code is passed as -1.
		final int code = SipMessage.intValue(f.get("code"), -1);
		final String grp = f.get("grp");
		final List<GrpMember> list = new ArrayList<GrpMember>();
		for (GroupListInfo info : infos) {
			list.add(new GrpMember(info));
		}
		post(new Runnable() {
			@Override
			public void run() {
				GroupCallListener l = groupListener();
				if (l != null) {
					l.onCustomGroupResultState(result, code, grp, list);
				}
			}
		});
	}

	// The server's requests

	private void onRequest(SipMessage m, InetSocketAddress from) {
		// Each request is answered before it is acted on; INVITE replies come from onInvite, ACK
		// gets none and unknown methods get 405.
		switch (m.method) {
		case "INVITE":
			onInvite(m, from);
			break;
		case "BYE":
		case "CANCEL":
			reply(m, 200, "OK", from);
			onEnd(m, from);
			break;
		case "ACK":
			break;
		case "MESSAGE":
			reply(m, 200, "OK", from);
			// A MESSAGE from the customgroup user carries a custom group result; any other is a
			// text.
			if ("customgroup".equals(SipMessage.user(m.header("From")))) {
				customGroupResult(m);
			} else {
				received(m);
			}
			break;
		case "INFO":
			reply(m, 200, "OK", from);
			onInfo(m);
			break;
		default:
			reply(m, 405, "Method Not Allowed", from);
			break;
		}
	}

	private void onInvite(SipMessage m, InetSocketAddress from) {
		final Leg leg = new Leg();
		leg.callId = m.header("Call-ID");
		leg.peer = SipMessage.user(m.header("From"));
		leg.incoming = true;
		leg.invite = m;
		leg.from = from;
		String type = m.header("X-Call-Type");
		// X-Call-Type picks group, tmpgrp, or an ordinary call whose type is the header's number,
		// 1 when absent or not a number.
		if ("group".equals(type)) {
			PttGrp grp = mPttGrps.get(m.header("X-Grp"));
			if (grp == null) {
				reply(m, 404, "Not Found", from);
				return;
			}
			reply(m, 180, "Ringing", from);
			groupLegs.put(grp.grpID, leg);
			// A call for the current group is answered at once; another group's stays ringing
			// until answerGroupCall or grouphangup.
			if (grp == mCurGrp) {
				leg.answered = true;
				reply(m, 200, "OK", from);
			}
			final PttGroup g = new PttGroup(grp);
			post(new Runnable() {
				@Override
				public void run() {
					GroupCallListener l = groupListener();
					if (l != null) {
						l.onGroupCallInComing(g);
					}
				}
			});
		} else if ("tmpgrp".equals(type)) {
			if (tmpCall != null) {
				reply(m, 486, "Busy Here", from);
				return;
			}
			final Map<String, String> f = m.fields();
			leg.tmp = f.get("tmp");
			// Taken before the listener hears, so another temporary INVITE meanwhile gets 486.
			tmpCall = leg;
			reply(m, 180, "Ringing", from);
			post(new Runnable() {
				@Override
				public void run() {
					GroupCallListener l = groupListener();
					if (l != null) {
						l.onTempGroupCallInComing(leg.tmp, SipMessage.list(f.get("members")));
					}
				}
			});
		} else {
			if (call != null) {
				reply(m, 486, "Busy Here", from);
				return;
			}
			leg.type = SipMessage.intValue(type, 1);
			call = leg;
			reply(m, 180, "Ringing", from);
			Receiver.call_state = 1;
			callState(1, leg);
		}
	}

	/**
	 * Matches the Call-ID against the ordinary call, then the temporary call, then the group legs;
	 * the first match is ended and the search stops.
	 */
	private void onEnd(SipMessage m, InetSocketAddress from) {
		String callId = m.header("Call-ID");
		Leg leg = call;
		if (leg != null && callId.equals(leg.callId)) {
			if ("CANCEL".equals(m.method) && leg.incoming && !leg.answered) {
				// A CANCEL of an unanswered incoming INVITE also answers that INVITE with 487, as
				// SIP expects.
				reply(leg.invite, 487, "Request Terminated", from);
			}
			endCall(leg);
			return;
		}
		leg = tmpCall;
		if (leg != null && callId.equals(leg.callId)) {
			tmpCall = null;
			tmpState(0);
			return;
		}
		for (Map.Entry<String, Leg> e : groupLegs.entrySet()) {
			if (callId.equals(e.getValue().callId)) {
				if ("CANCEL".equals(m.method) && !e.getValue().answered) {
					reply(e.getValue().invite, 487, "Request Terminated", from);
				}
				// The loop returns right after the removal, so iteration does not go on over the
				// changed map.
				groupLegs.remove(e.getKey());
				return;
			}
		}
	}

	/**
	 * Handles two pushes: a group state, which also drops the group's leg at state 0, and the
	 * temporary call's member list; other ops are ignored.
	 */
	private void onInfo(SipMessage m) {
		Map<String, String> f = m.fields();
		if ("state".equals(f.get("op"))) {
			PttGrp grp = mPttGrps.get(f.get("grp"));
			if (grp == null) {
				return;
			}
			// A missing or non-numeric state counts as 0.
			grp.state = SipMessage.intValue(f.get("state"), 0);
			if (grp.state == 0) {
				groupLegs.remove(grp.grpID);
			}
			final PttGroup g = new PttGroup(grp);
			post(new Runnable() {
				@Override
				public void run() {
					GroupCallListener l = groupListener();
					if (l != null) {
						l.groupStateChanged(g);
					}
				}
			});
		} else if ("tmpmembers".equals(f.get("op"))) {
			final List<String> members = SipMessage.list(f.get("members"));
			post(new Runnable() {
				@Override
				public void run() {
					GroupCallListener l = groupListener();
					if (l != null) {
						l.onTempGrpMemberChanged(members);
					}
				}
			});
		}
	}

	private void received(SipMessage m) {
		final String eid = m.header("X-Eid");
		final String num = SipMessage.user(m.header("From"));
		final String text = m.body;
		// Local now minus the offset from the last REGISTER 200, e.g. offset 5000 turns 10:00:05
		// into 10:00:00.
		final String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis() - SipdroidEngine.serverTimeVal);
		post(new Runnable() {
			@Override
			public void run() {
				MessageListener l = GQTHelper.getInstance().getMessageEngine().getMessageListener();
				if (l != null) {
					l.onReceiveMessage(eid, time, num, text);
				}
			}
		});
	}

	// Transport: everything below runs on the sip thread

	private void receive() {
		// One buffer of the UDP maximum serves every datagram, since parse copies the bytes into a
		// String before the next receive.
		byte[] buf = new byte[65535];
		while (running) {
			final DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(p);
			} catch (IOException e) {
				if (running) {
					MyLog.e(TAG, "receive: " + e);
				}
				// Closing the socket makes receive throw, which ends this thread.
				return;
			}
			final SipMessage m = SipMessage.parse(p.getData(), p.getLength());
			if (m == null) {
				continue;
			}
			final InetSocketAddress from = (InetSocketAddress) p.getSocketAddress();
			// Handled on the sip thread so transaction and call state are changed by one thread
			// only.
			exec(new Runnable() {
				@Override
				public void run() {
					if (m.isRequest()) {
						onRequest(m, from);
					} else {
						onResponse(m);
					}
				}
			});
		}
	}

	private void onResponse(SipMessage r) {
		String key = r.header("Call-ID") + " " + r.header("CSeq");
		Transaction t = transactions.get(key);
		if (t == null) {
			return;
		}
		// Any answer, provisional too, cancels the pending resend; only a final one removes the
		// transaction, and both kinds reach the Answer.
		if (t.retry != null) {
			t.retry.cancel(false);
		}
		if (r.code >= 200) {
			transactions.remove(key);
		}
		if (t.answer != null) {
			t.answer.onAnswer(r);
		}
	}

	/** Sends a request, again after each second without an answer, TRIES times in all. */
	private void send(SipMessage req, Answer answer) {
		Transaction t = new Transaction();
		t.req = req;
		t.answer = answer;
		// The key is unique because request() raises cseq for every request.
		transactions.put(req.header("Call-ID") + " " + req.header("CSeq"), t);
		transmit(t);
	}

	private void transmit(final Transaction t) {
		// With TRIES 3 a request goes out at 0, 1 and 2 seconds and times out at 3 seconds when
		// nothing answered.
		t.sent++;
		sendRaw(t.req.toBytes(), server);
		t.retry = sip.schedule(new Runnable() {
			@Override
			public void run() {
				String key = t.req.header("Call-ID") + " " + t.req.header("CSeq");
				// A final answer has already removed this transaction.
				if (transactions.get(key) != t) {
					return;
				}
				if (t.sent < TRIES) {
					transmit(t);
				} else {
					transactions.remove(key);
					MyLog.e(TAG, t.req.method + " unanswered");
					if (t.answer != null) {
						t.answer.onTimeout();
					}
				}
			}
		}, 1000, TimeUnit.MILLISECONDS);
	}

	/**
	 * Replies go to the given address and are neither tracked nor resent.
	 */
	private void reply(SipMessage req, int code, String reason, InetSocketAddress to) {
		sendRaw(SipMessage.response(req, code, reason).toBytes(), to);
	}

	private void sendRaw(byte[] b, InetSocketAddress to) {
		// Before register resolves the server, or without a socket, the datagram is dropped and
		// logged.
		if (to == null || socket == null) {
			MyLog.e(TAG, "not sent: no server");
			return;
		}
		try {
			socket.send(new DatagramPacket(b, b.length, to));
		} catch (IOException e) {
			MyLog.e(TAG, "send: " + e);
		}
	}

	/**
	 * Every request goes to sip:target@server with From the account and To the target; a fifth
	 * request gets CSeq "5 INVITE".
	 */
	private SipMessage request(String method, String target, String callId) {
		SipMessage m = SipMessage.request(method, "sip:" + target + "@" + Constant.server);
		m.set("From", "<sip:" + Constant.userName + "@" + Constant.server + ">")
				.set("To", "<sip:" + target + "@" + Constant.server + ">").set("Call-ID", callId)
				.set("CSeq", (++cseq) + " " + method);
		return m;
	}

	/**
	 * A RuntimeException in the task is logged and the thread goes on; after close the task is
	 * rejected and dropped.
	 */
	private void exec(final Runnable r) {
		try {
			sip.execute(new Runnable() {
				@Override
				public void run() {
					try {
						r.run();
					} catch (RuntimeException e) {
						MyLog.e(TAG, "sip thread: " + android.util.Log.getStackTraceString(e));
					}
				}
			});
		} catch (RejectedExecutionException e) {
			MyLog.e(TAG, "engine stopped");
		}
	}

	private static void post(Runnable r) {
		SipUAApp.getMainThreadHandler().post(r);
	}

	private static String newCallId() {
		return UUID.randomUUID().toString().replace("-", "") + "@" + Constant.server;
	}

	/**
	 * E.g. [101, 102] gives 101,102; null or empty gives no text.
	 */
	private static String join(List<String> list) {
		StringBuilder sb = new StringBuilder();
		for (String s : list == null ? Arrays.<String>asList() : list) {
			sb.append(sb.length() == 0 ? "" : ",").append(s);
		}
		return sb.toString();
	}
}
