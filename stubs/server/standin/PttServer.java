// Stands in for the PTT server's SIP side (stubs/WIRE.md): registrar with the group list, relay of
// texts and pictures, GPS confirmations, calls both ways, group calls with floor control, temporary
// groups and custom groups. One UDP socket; every request is answered once, its repeats get the
// same answers again.
package standin;

import com.ralrebex.sipua.SipMessage;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class PttServer implements Runnable {

	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
			.withZone(ZoneOffset.UTC);

	/** A call, group call leg or temporary group call leg of one device, by Call-ID. */
	private static class Call {
		String callId;
		String user;
		String peer;
		String type;
		String grp;
		String members;
		boolean fromServer;
		boolean answered;
		int cseq;
		ScheduledFuture<?> pending;
	}

	private static class GroupCall {
		String grp;
		String speaker;
		final Set<String> joined = new LinkedHashSet<String>();
		final Set<String> ringing = new LinkedHashSet<String>();
		final Map<String, Call> legs = new HashMap<String, Call>();
	}

	private static class CustomGroup {
		String num;
		String creator;
		String creatorName;
		String name;
		final Set<String> members = new LinkedHashSet<String>();
	}

	volatile boolean answering = true;
	volatile int expires;

	private final Properties data;
	private final DatagramSocket socket;
	private final String host;
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "standin-sip-timer");
		t.setDaemon(true);
		return t;
	});
	private final Map<String, InetSocketAddress> contacts = new HashMap<String, InetSocketAddress>();
	private final Map<String, Long> until = new HashMap<String, Long>();
	private final Map<String, String> cur = new HashMap<String, String>();
	private final Map<String, List<byte[]>> answers = new LinkedHashMap<String, List<byte[]>>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, List<byte[]>> eldest) {
			return size() > 2000;
		}
	};
	private final Map<String, Call> calls = new HashMap<String, Call>();
	private final Map<String, GroupCall> groupCalls = new HashMap<String, GroupCall>();
	private final Map<String, CustomGroup> customGroups = new LinkedHashMap<String, CustomGroup>();
	private int seq;
	private final Set<String> tmpGroups = new LinkedHashSet<String>();
	private int nextTmp = 9000;
	private int nextCustom = 6000;

	PttServer(Properties data, DatagramSocket socket) {
		this.data = data;
		this.socket = socket;
		this.host = data.getProperty("ptt.host", "ptt.example");
		this.expires = Integer.parseInt(data.getProperty("sip.expires", "60"));
	}

	@Override
	public void run() {
		byte[] buf = new byte[65535];
		while (!socket.isClosed()) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(p);
			} catch (IOException e) {
				return;
			}
			if (!answering) {
				continue;
			}
			SipMessage m = SipMessage.parse(p.getData(), p.getLength());
			if (m == null) {
				continue;
			}
			try {
				synchronized (this) {
					if (m.isRequest()) {
						request(m, (InetSocketAddress) p.getSocketAddress());
					} else {
						response(m);
					}
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	private void request(SipMessage m, InetSocketAddress from) {
		String key = from + " " + m.header("Call-ID") + " " + m.header("CSeq");
		if (!"ACK".equals(m.method)) {
			List<byte[]> sent = answers.get(key);
			if (sent != null) {
				for (byte[] b : sent) {
					send(b, from);
				}
				return;
			}
			answers.put(key, new ArrayList<byte[]>());
		}
		String user = SipMessage.user(m.header("From"));
		String target = SipMessage.user(m.uri);
		switch (m.method) {
		case "REGISTER":
			register(m, target, from);
			break;
		case "MESSAGE":
			if ("gps".equals(target)) {
				Map<String, String> f = m.fields();
				boolean parsed = parses(f.get("lat"), f.get("lon"), f.get("time"));
				StandIn.record("GPS from=" + user + " eid=" + m.header("X-Eid") + " lat=" + f.get("lat") + " lon=" + f.get("lon")
						+ " time=" + f.get("time") + " speed=" + f.get("speed") + (parsed ? "" : " code=400"));
				reply(m, parsed ? SipMessage.response(m, 200, "OK").set("X-Eid", m.header("X-Eid"))
						: SipMessage.response(m, 400, "Bad Request"), from);
			} else if ("customgroup".equals(target)) {
				customGroup(m, user, from);
			} else {
				text(m, user, target, from);
			}
			break;
		case "INVITE":
			invite(m, user, target, from);
			break;
		case "ACK":
			StandIn.record("ACK from=" + user + " to=" + target);
			break;
		case "BYE":
			bye(m, user, target, from);
			break;
		case "CANCEL":
			cancel(m, user, target, from);
			break;
		case "INFO":
			info(m, user, target, from);
			break;
		default:
			StandIn.record(m.method + " from=" + user + " to=" + target);
			reply(m, SipMessage.response(m, 405, "Method Not Allowed"), from);
		}
	}

	private void register(SipMessage m, String user, InetSocketAddress from) {
		String password = data.getProperty("user." + user + ".password");
		int asked = SipMessage.intValue(m.header("Expires"), expires);
		SipMessage r;
		if (password == null) {
			r = SipMessage.response(m, 404, "Not Found");
		} else if (!password.equals(m.header("X-Password"))) {
			r = SipMessage.response(m, 403, "Forbidden");
		} else if (stopped(user)) {
			r = SipMessage.response(m, 410, "Gone");
		} else {
			r = SipMessage.response(m, 200, "OK");
			if (asked == 0) {
				contacts.remove(user);
				r.set("Expires", 0);
			} else {
				contacts.put(user, from);
				until.put(user, now() + expires * 1000L + 10000L);
				r.set("Expires", expires);
				r.body = groupList(user);
			}
			r.set("Date", DATE.format(Instant.now()));
		}
		StandIn.record("REGISTER user=" + user + " expires=" + asked + " code=" + r.code);
		if (r.body.length() > 0) {
			r.set("Content-Type", "application/ptt");
		}
		reply(m, r, from);
	}

	private boolean stopped(String user) {
		for (String name : data.stringPropertyNames()) {
			if (name.startsWith("account.") && name.endsWith(".user") && user.equals(data.getProperty(name))
					&& "stopped".equals(data.getProperty(name.substring(0, name.length() - 4) + "state"))) {
				return true;
			}
		}
		return false;
	}

	private String groupList(String user) {
		StringBuilder sb = new StringBuilder();
		List<String> mine = new ArrayList<String>();
		for (String grp : groups()) {
			if (members(grp).contains(user)) {
				mine.add(grp);
				sb.append("grp=").append(grp).append(',').append(data.getProperty("group." + grp + ".name", grp)).append('\n');
			}
		}
		for (String grp : mine) {
			for (String num : members(grp)) {
				sb.append("member=").append(grp).append(',').append(num).append(',').append(name(num)).append('\n');
			}
		}
		String c = cur(user);
		if (c != null) {
			sb.append("cur=").append(c).append('\n');
		}
		return sb.toString();
	}

	private Set<String> groups() {
		Set<String> set = new TreeSet<String>();
		for (String name : data.stringPropertyNames()) {
			if (name.startsWith("group.") && name.endsWith(".name")) {
				set.add(name.substring(6, name.length() - 5));
			}
		}
		return set;
	}

	private List<String> members(String grp) {
		return SipMessage.list(data.getProperty("group." + grp + ".members", ""));
	}

	private String cur(String user) {
		String c = cur.get(user);
		if (c == null) {
			c = data.getProperty("cur." + user);
		}
		if (c == null) {
			for (String grp : groups()) {
				if (members(grp).contains(user)) {
					return grp;
				}
			}
		}
		return c;
	}

	private String name(String num) {
		return data.getProperty("user." + num + ".name", num);
	}

	private static boolean parses(String lat, String lon, String time) {
		try {
			Double.parseDouble(lat);
			Double.parseDouble(lon);
			Long.parseLong(time);
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	private void text(SipMessage m, String user, String target, InetSocketAddress from) {
		String eid = m.header("X-Eid");
		SipMessage out = request("MESSAGE", target, user, newCallId());
		out.set("X-Eid", eid);
		if (m.header("X-Picture") != null) {
			out.set("X-Picture", m.header("X-Picture"));
		}
		out.set("Content-Type", m.header("Content-Type") == null ? "text/plain" : m.header("Content-Type"));
		out.body = m.body;
		boolean known = data.getProperty("user." + target + ".password") != null;
		boolean delivered = known && sendTo(target, out);
		StandIn.record("MESSAGE from=" + user + " to=" + target + " eid=" + eid
				+ (m.header("X-Picture") == null ? "" : " picture=" + m.header("X-Picture")) + " delivered=" + delivered
				+ (known ? "" : " code=404") + " text=" + m.body);
		reply(m, known ? SipMessage.response(m, 200, "OK") : SipMessage.response(m, 404, "Not Found"), from);
	}

	private void invite(SipMessage m, String user, String target, InetSocketAddress from) {
		String type = m.header("X-Call-Type");
		Call c = new Call();
		c.callId = m.header("Call-ID");
		c.user = user;
		c.peer = target;
		c.type = type;
		calls.put(c.callId, c);
		if ("tmpgrp".equals(type)) {
			Map<String, String> f = m.fields();
			c.grp = String.valueOf(++nextTmp);
			tmpGroups.add(c.grp);
			List<String> all = SipMessage.list(f.get("members"));
			all.remove(user);
			all.add(0, user);
			c.members = String.join(",", all);
			c.answered = true;
			StandIn.record("TMPGROUP from=" + user + " tmp=" + c.grp + " name=" + f.get("name") + " members=" + f.get("members"));
			SipMessage r = SipMessage.response(m, 200, "OK").set("Content-Type", "application/ptt");
			r.body = SipMessage.fields("tmp", c.grp, "members", c.members);
			reply(m, r, from);
			tmpMembers(c);
			return;
		}
		// 404 unknown, 480 not registered; the dispatcher (2001) is the admin port and answers always
		int code = data.getProperty("user." + target + ".password") == null ? 404
				: contact(target) == null && !"2001".equals(target) ? 480 : 180;
		StandIn.record("INVITE from=" + user + " to=" + target + " type=" + type + (code == 180 ? "" : " code=" + code));
		if (code != 180) {
			calls.remove(c.callId);
			reply(m, SipMessage.response(m, code, code == 404 ? "Not Found" : "Temporarily Unavailable"), from);
			return;
		}
		reply(m, SipMessage.response(m, 180, "Ringing"), from);
		c.pending = timer.schedule(() -> {
			synchronized (PttServer.this) {
				if (calls.get(c.callId) == c && !c.answered) {
					c.answered = true;
					reply(m, SipMessage.response(m, 200, "OK"), from);
				}
			}
		}, 300, TimeUnit.MILLISECONDS);
	}

	private void bye(SipMessage m, String user, String target, InetSocketAddress from) {
		Call c = calls.remove(m.header("Call-ID"));
		reply(m, SipMessage.response(m, 200, "OK"), from);
		if (c != null && c.pending != null) {
			c.pending.cancel(false);
		}
		if (c != null && "group".equals(c.type)) {
			StandIn.record("BYE from=" + user + " grp=" + c.grp);
			GroupCall gc = groupCalls.get(c.grp);
			if (gc != null) {
				gc.legs.remove(user);
				leave(gc, user);
			}
		} else if (c != null && "tmpgrp".equals(c.type)) {
			StandIn.record("BYE from=" + user + " tmp=" + c.grp);
		} else {
			StandIn.record("BYE from=" + user + " to=" + target + (c == null ? "" : " type=" + c.type));
		}
	}

	private void cancel(SipMessage m, String user, String target, InetSocketAddress from) {
		Call c = calls.get(m.header("Call-ID"));
		StandIn.record("CANCEL from=" + user + " to=" + target);
		reply(m, SipMessage.response(m, 200, "OK"), from);
		if (c != null && !c.answered && !c.fromServer) {
			calls.remove(c.callId);
			c.pending.cancel(false);
			String num = m.header("CSeq").split(" ")[0];
			String inviteKey = from + " " + m.header("Call-ID") + " " + num + " INVITE";
			SipMessage invite = SipMessage.request("INVITE", m.uri);
			invite.headers.putAll(m.headers);
			invite.set("CSeq", num + " INVITE");
			SipMessage r = SipMessage.response(invite, 487, "Request Terminated");
			byte[] b = r.toBytes();
			if (answers.get(inviteKey) != null) {
				answers.get(inviteKey).add(b);
			}
			send(b, from);
		}
	}

	private void info(SipMessage m, String user, String target, InetSocketAddress from) {
		String type = m.header("Content-Type");
		Map<String, String> f = m.fields();
		if ("application/ptt".equals(type)) {
			groupOp(m, user, target, f, from);
			return;
		}
		if ("application/dtmf-relay".equals(type)) {
			StandIn.record("INFO from=" + user + " to=" + target + " dtmf=" + f.get("Signal") + " duration=" + f.get("Duration"));
		} else {
			StandIn.record("INFO from=" + user + " to=" + target + " type=" + type + " body=" + m.body);
		}
		reply(m, SipMessage.response(m, 200, "OK"), from);
	}

	private void groupOp(SipMessage m, String user, String grp, Map<String, String> f, InetSocketAddress from) {
		String op = f.get("op");
		GroupCall gc = groupCalls.get(grp);
		SipMessage r = SipMessage.response(m, 200, "OK");
		List<String> changed = new ArrayList<String>();
		String floor = null;
		if ("setcur".equals(op)) {
			if (members(grp).contains(user)) {
				cur.put(user, grp);
			}
			r.body = SipMessage.fields("cur", cur(user));
		} else if ("floor-request".equals(op) && !members(grp).contains(user)) {
			floor = "denied code=2";
			r.body = SipMessage.fields("result", "denied", "code", "2");
		} else if ("floor-request".equals(op)) {
			if (gc == null) {
				gc = startGroupCall(grp, user);
			}
			if (gc.speaker != null && !gc.speaker.equals(user)) {
				floor = "denied code=1";
				r.body = SipMessage.fields("result", "denied", "code", "1");
			} else {
				floor = "granted";
				r.body = SipMessage.fields("result", "granted");
				if (!user.equals(gc.speaker) || !gc.joined.contains(user)) {
					gc.ringing.remove(user);
					gc.joined.add(user);
					gc.speaker = user;
					changed.addAll(gc.joined);
				}
			}
		} else if ("floor-release".equals(op)) {
			floor = "released";
			r.body = SipMessage.fields("result", "released");
			if (gc != null && user.equals(gc.speaker)) {
				gc.speaker = null;
				changed.addAll(gc.joined);
			}
		} else if ("join".equals(op)) {
			if (gc == null) {
				r.body = SipMessage.fields("result", "failed");
			} else {
				r.body = SipMessage.fields("result", "joined");
				if (gc.joined.add(user)) {
					gc.ringing.remove(user);
					changed.add(user);
				}
			}
		} else if ("leave".equals(op)) {
			r.body = SipMessage.fields("result", "left");
		} else if ("jointmp".equals(op)) {
			if (tmpGroups.contains(f.get("tmp"))) {
				Call c = new Call();
				c.callId = m.header("Call-ID");
				c.user = user;
				c.peer = f.get("tmp");
				c.type = "tmpgrp";
				c.grp = f.get("tmp");
				c.answered = true;
				calls.put(c.callId, c);
				r.body = SipMessage.fields("result", "joined", "tmp", c.grp);
			} else {
				r.body = SipMessage.fields("result", "failed", "tmp", f.get("tmp"));
			}
		} else {
			r.code = 400;
			r.reason = "Bad Request";
		}
		if (floor != null) {
			changed.remove(user);
			StandIn.record("FLOOR grp=" + grp + " from=" + user + " result=" + floor);
		} else {
			StandIn.record("GROUP op=" + op + " from=" + user + " grp=" + grp + (f.get("tmp") == null ? "" : " tmp=" + f.get("tmp")));
		}
		r.set("Content-Type", "application/ptt");
		reply(m, r, from);
		if ("leave".equals(op) && gc != null) {
			leave(gc, user);
		}
		for (String num : changed) {
			state(gc, num);
		}
	}

	private GroupCall startGroupCall(String grp, String starter) {
		GroupCall gc = new GroupCall();
		gc.grp = grp;
		groupCalls.put(grp, gc);
		for (String num : members(grp)) {
			if (num.equals(starter) || contact(num) == null) {
				continue;
			}
			Call c = new Call();
			c.callId = newCallId();
			c.user = num;
			c.peer = starter;
			c.type = "group";
			c.grp = grp;
			c.fromServer = true;
			SipMessage inv = request("INVITE", num, starter, c.callId);
			c.cseq = Integer.parseInt(inv.header("CSeq").split(" ")[0]);
			inv.set("X-Call-Type", "group").set("X-Grp", grp).set("Content-Type", "application/ptt");
			inv.body = SipMessage.fields("grp", grp, "name", data.getProperty("group." + grp + ".name", grp));
			calls.put(c.callId, c);
			gc.legs.put(num, c);
			sendTo(num, inv);
			if (grp.equals(cur(num))) {
				gc.joined.add(num);
			} else {
				gc.ringing.add(num);
			}
			state(gc, num);
		}
		return gc;
	}

	/** Sends a member its state in the group call: 0 none, 1 ringing, 2 floor free, 3 talking, 4 listening. */
	private void state(GroupCall gc, String num) {
		int state = 0;
		if (groupCalls.get(gc.grp) == gc && gc.ringing.contains(num)) {
			state = 1;
		} else if (groupCalls.get(gc.grp) == gc && gc.joined.contains(num)) {
			state = gc.speaker == null ? 2 : gc.speaker.equals(num) ? 3 : 4;
		}
		SipMessage info = request("INFO", num, gc.grp, newCallId());
		info.set("Content-Type", "application/ptt");
		info.body = SipMessage.fields("op", "state", "grp", gc.grp, "state", String.valueOf(state), "speaker",
				gc.speaker == null ? "" : gc.speaker);
		sendTo(num, info);
	}

	private void leave(GroupCall gc, String num) {
		boolean was = gc.joined.remove(num) | gc.ringing.remove(num);
		if (num.equals(gc.speaker)) {
			gc.speaker = null;
			for (String other : gc.joined) {
				state(gc, other);
			}
		}
		if (gc.joined.isEmpty() && gc.ringing.isEmpty()) {
			groupCalls.remove(gc.grp);
		}
		if (was) {
			state(gc, num);
		}
	}

	private void tmpMembers(Call c) {
		SipMessage info = request("INFO", c.user, c.grp, newCallId());
		info.set("Content-Type", "application/ptt");
		info.body = SipMessage.fields("op", "tmpmembers", "tmp", c.grp, "members", c.members);
		sendTo(c.user, info);
	}

	private void customGroup(SipMessage m, String user, InetSocketAddress from) {
		Map<String, String> f = m.fields();
		String type = f.get("type");
		String[] parts = Arrays.copyOf((f.get("name") == null ? "" : f.get("name")).split(",", 4), 4);
		List<String> given = new ArrayList<String>();
		for (String member : SipMessage.list(f.get("members"))) {
			given.add(member.split(":")[0]);
		}
		String num = "EXIT_CURRENT_CUSTOM_GROUP".equals(type) && f.get("quit") != null && !f.get("quit").isEmpty()
				? f.get("quit") : parts[2];
		CustomGroup g = num == null ? null : customGroups.get(num);
		Set<String> before = g == null ? new LinkedHashSet<String>() : new LinkedHashSet<String>(g.members);
		int code = 0;
		if ("CREATE".equals(type)) {
			g = new CustomGroup();
			g.num = String.valueOf(++nextCustom);
			g.creator = user;
			g.creatorName = parts[1] == null || parts[1].isEmpty() ? name(user) : parts[1];
			g.name = parts[3];
			g.members.add(user);
			g.members.addAll(given);
			customGroups.put(g.num, g);
		} else if (g == null) {
			code = 1;
		} else if ("EXIT_CURRENT_CUSTOM_GROUP".equals(type)) {
			if (!g.members.remove(user)) {
				code = 3;
			}
		} else if (!user.equals(g.creator)) {
			code = 2;
		} else if ("MODIFY".equals(type)) {
			if (parts[3] != null && !parts[3].isEmpty()) {
				g.name = parts[3];
			}
			if (!given.isEmpty()) {
				g.members.retainAll(Arrays.asList(user));
				g.members.addAll(given);
			}
		} else if ("ADD".equals(type)) {
			g.members.addAll(given);
		} else if ("DELETE".equals(type)) {
			given.remove(user);
			g.members.removeAll(given);
		} else if ("DESTROY".equals(type)) {
			customGroups.remove(g.num);
		} else {
			code = 4;
		}
		StandIn.record("CUSTOMGROUP type=" + type + " from=" + user + " grp=" + (g == null ? num : g.num) + " name="
				+ (g == null ? parts[3] : g.name) + " members=" + String.join(",", given) + " code=" + code);
		reply(m, SipMessage.response(m, 200, "OK"), from);
		StringBuilder list = new StringBuilder();
		if (g != null) {
			for (String member : g.members) {
				list.append(list.length() == 0 ? "" : ",").append(member).append(':').append(name(member));
			}
		}
		String body = SipMessage.fields("result", result(type, code), "code", String.valueOf(code),
				"grp", g == null ? num : g.num, "name", g == null ? parts[3] : g.name, "creator", g == null ? "" : g.creator,
				"creatorName", g == null ? "" : g.creatorName, "members", list.toString());
		Set<String> to = new LinkedHashSet<String>();
		to.add(user);
		to.addAll(before);
		if (g != null) {
			to.addAll(g.members);
		}
		for (String recipient : to) {
			SipMessage out = request("MESSAGE", recipient, "customgroup", newCallId());
			out.set("Content-Type", "application/custom-group");
			out.body = body;
			sendTo(recipient, out);
		}
	}

	private static String result(String type, int code) {
		return type + (code == 0 ? "_SUCCESS" : "_FAILED");
	}

	private void response(SipMessage m) {
		Call c = calls.get(m.header("Call-ID"));
		String method = m.cseqMethod();
		if (c == null || !"INVITE".equals(method) || !c.fromServer) {
			StandIn.record("ANSWER from=" + SipMessage.user(m.header("To")) + " method=" + method + " code=" + m.code);
			return;
		}
		String what = "group".equals(c.type) ? "GROUPCALL grp=" + c.grp + " to=" + c.user
				: "tmpgrp".equals(c.type) ? "TMPINVITE tmp=" + c.grp + " to=" + c.user
						: "CALL from=" + c.peer + " to=" + c.user + " type=" + c.type;
		if (m.code < 200) {
			StandIn.record(what + " result=" + (m.code == 180 ? "ringing" : String.valueOf(m.code)));
			return;
		}
		if (c.answered) {
			return;
		}
		SipMessage ack = request("ACK", c.user, c.peer, c.callId);
		ack.set("CSeq", c.cseq + " ACK");
		sendTo(c.user, ack);
		if (m.code < 300) {
			c.answered = true;
			StandIn.record(what + " result=answered");
			GroupCall gc = groupCalls.get(c.grp);
			if ("group".equals(c.type) && gc != null && gc.ringing.remove(c.user)) {
				gc.joined.add(c.user);
				state(gc, c.user);
			} else if ("tmpgrp".equals(c.type)) {
				tmpMembers(c);
			}
		} else {
			calls.remove(c.callId);
			StandIn.record(what + " result=declined code=" + m.code);
			GroupCall gc = groupCalls.get(c.grp);
			if ("group".equals(c.type) && gc != null) {
				gc.legs.remove(c.user);
				leave(gc, c.user);
			}
		}
	}

	// The admin port's commands (the dispatcher)

	synchronized String text(String to, String from, String text) {
		String eid = "E" + (++seq) + "-" + now();
		SipMessage out = request("MESSAGE", to, from, newCallId());
		out.set("X-Eid", eid).set("Content-Type", "text/plain");
		out.body = text;
		return sendTo(to, out) ? "ok eid=" + eid : "error: " + to + " not registered";
	}

	synchronized String call(String to, String from, String type) {
		Call c = new Call();
		c.callId = newCallId();
		c.user = to;
		c.peer = from;
		c.type = type;
		c.fromServer = true;
		SipMessage inv = request("INVITE", to, from, c.callId);
		c.cseq = Integer.parseInt(inv.header("CSeq").split(" ")[0]);
		inv.set("X-Call-Type", type);
		if (!sendTo(to, inv)) {
			return "error: " + to + " not registered";
		}
		calls.put(c.callId, c);
		return "ok callid=" + c.callId;
	}

	synchronized String hangup(String to) {
		StringBuilder ended = new StringBuilder();
		for (Iterator<Call> it = calls.values().iterator(); it.hasNext(); ) {
			Call c = it.next();
			if (c.user.equals(to) && !"group".equals(c.type)) {
				it.remove();
				if (c.pending != null) {
					c.pending.cancel(false);
				}
				SipMessage r;
				if (c.fromServer && !c.answered) {
					r = request("CANCEL", c.user, c.peer, c.callId);
					r.set("CSeq", c.cseq + " CANCEL");
				} else {
					r = request("BYE", c.user, c.peer, c.callId);
				}
				sendTo(to, r);
				ended.append(' ').append(r.method).append(' ').append(c.callId);
			}
		}
		return ended.length() == 0 ? "error: no call with " + to : "ok" + ended;
	}

	synchronized String groupCall(String grp, String from) {
		if (data.getProperty("group." + grp + ".name") == null) {
			return "error: unknown group " + grp;
		}
		if (groupCalls.get(grp) != null) {
			return "error: group call already up in " + grp;
		}
		GroupCall gc = startGroupCall(grp, from);
		return "ok joined=" + String.join(",", gc.joined) + " ringing=" + String.join(",", gc.ringing);
	}

	synchronized String talk(String grp, String from) {
		GroupCall gc = groupCalls.get(grp);
		if (gc == null) {
			return "error: no group call in " + grp;
		}
		gc.speaker = from;
		for (String num : gc.joined) {
			state(gc, num);
		}
		return "ok speaker=" + from;
	}

	synchronized String release(String grp) {
		GroupCall gc = groupCalls.get(grp);
		if (gc == null) {
			return "error: no group call in " + grp;
		}
		gc.speaker = null;
		for (String num : gc.joined) {
			state(gc, num);
		}
		return "ok";
	}

	synchronized String endGroupCall(String grp) {
		GroupCall gc = groupCalls.remove(grp);
		if (gc == null) {
			return "error: no group call in " + grp;
		}
		for (Call c : gc.legs.values()) {
			calls.remove(c.callId);
			SipMessage r = request(c.answered ? "BYE" : "CANCEL", c.user, c.peer, c.callId);
			if (!c.answered) {
				r.set("CSeq", c.cseq + " CANCEL");
			}
			sendTo(c.user, r);
		}
		Set<String> all = new LinkedHashSet<String>(gc.joined);
		all.addAll(gc.ringing);
		for (String num : all) {
			state(gc, num);
		}
		return "ok";
	}

	synchronized String tmpInvite(String to, String from, String name, String members) {
		Call c = new Call();
		c.callId = newCallId();
		c.user = to;
		c.peer = from;
		c.type = "tmpgrp";
		c.grp = String.valueOf(++nextTmp);
		tmpGroups.add(c.grp);
		c.fromServer = true;
		List<String> all = SipMessage.list(members);
		all.remove(to);
		all.add(to);
		c.members = String.join(",", all);
		SipMessage inv = request("INVITE", to, from, c.callId);
		c.cseq = Integer.parseInt(inv.header("CSeq").split(" ")[0]);
		inv.set("X-Call-Type", "tmpgrp").set("Content-Type", "application/ptt");
		inv.body = SipMessage.fields("name", name, "members", members, "tmp", c.grp);
		if (!sendTo(to, inv)) {
			return "error: " + to + " not registered";
		}
		calls.put(c.callId, c);
		return "ok tmp=" + c.grp;
	}

	// Sending

	/** Sends an answer and keeps it for the request's repeats. */
	private void reply(SipMessage req, SipMessage answer, InetSocketAddress to) {
		byte[] b = answer.toBytes();
		List<byte[]> sent = answers.get(to + " " + req.header("Call-ID") + " " + req.header("CSeq"));
		if (sent != null) {
			sent.add(b);
		}
		send(b, to);
	}

	private SipMessage request(String method, String user, String from, String callId) {
		SipMessage r = SipMessage.request(method, "sip:" + user + "@" + host);
		r.set("From", "<sip:" + from + "@" + host + ">").set("To", "<sip:" + user + "@" + host + ">").set("Call-ID", callId)
				.set("CSeq", (++seq) + " " + method);
		return r;
	}

	private String newCallId() {
		return "s" + (++seq) + "-" + now() + "@" + host;
	}

	private InetSocketAddress contact(String user) {
		Long end = until.get(user);
		if (end == null || end < now()) {
			contacts.remove(user);
		}
		return contacts.get(user);
	}

	private boolean sendTo(String user, SipMessage m) {
		InetSocketAddress to = contact(user);
		if (to == null) {
			return false;
		}
		send(m.toBytes(), to);
		return true;
	}

	private void send(byte[] b, InetSocketAddress to) {
		try {
			socket.send(new DatagramPacket(b, b.length, to));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static long now() {
		return Instant.now().toEpochMilli();
	}
}
