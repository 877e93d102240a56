/*
 * Fetches this device's SIP account from a CMS over HTTP on a new thread, stores it in Constant
 * and CallType, then hands registration to the Receiver engine. Failures become the numeric reason
 * strings of RegisterListener and are delivered through the main-thread handler. A generation
 * counter ties each background request to the call that started it, so halt or a newer
 * cmsAutoRegister makes an older answer be dropped.
 */
package com.aldarex.helper;

import android.content.Context;
import android.os.Build;

import com.aldarex.bean.CallType;
import com.aldarex.bean.RegisterListener;
import com.ralrebex.sipua.SipMessage;
import com.ralrebex.sipua.SipUAApp;
import com.ralrebex.sipua.ui.Receiver;
import com.ralrebex.sipua.welcome.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;
import org.zoolu.tools.MyLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Registration: the account from the CMS, then the SIP REGISTER. The listener is called on the
 * main thread.
 */
public class RegisterEngine {

	private static final String TAG = "RegisterEngine";

	/**
	 * Stamp of the latest request: cmsAutoRegister and halt both raise it. Example: a request
	 * takes stamp 1, halt raises it to 2, and when the answer arrives 1 != 2 so nothing is
	 * registered or reported.
	 */
	private volatile int generation;

	protected RegisterEngine() {
	}

	public boolean isRegister() {
		return Receiver.mSipdroidEngine != null && Receiver.mSipdroidEngine.isRegistered(true);
	}

	/**
	 * Asks the CMS at cmsHost for this device's account, then registers with it. Failure reasons:
	 * 44 no connection, 45 REGISTER unanswered, 46 no such account, 47 account stopped, 48 CMS
	 * time-out, 49 any other answer, 50 a parameter missing, 51 wrong device type.
	 */
	public void cmsAutoRegister(final Context context, final RegisterListener listener, final String cmsHost, final String imei,
			final String iccid, final String deviceType) {
		MyLog.e("API_CALL", Thread.currentThread().getStackTrace()[2].getMethodName());
		MyLog.e("API_CALL", "cmsHost = " + cmsHost + ",imei = " + imei + ",iccid = " + iccid + ",deviceType = " + deviceType);
		final int gen = ++generation;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Blocking HTTP call, kept off the caller's thread; it returns null only after
				// Constant has been filled.
				final String reason = requestAccount(cmsHost, imei, iccid, deviceType);
				if (gen != generation) {
					return;
				}
				if (reason == null) {
					// The SIP REGISTER runs with the account that requestAccount just stored in
					// Constant.
					Receiver.engine(context).register(listener);
				} else if (listener != null) {
					SipUAApp.getMainThreadHandler().post(new Runnable() {
						@Override
						public void run() {
							listener.onRegisterFailed(reason);
						}
					});
				}
			}
		}, "cms").start();
	}

	/**
	 * Stops registering: a CMS answer still on its way is dropped and the engine stops.
	 */
	public void halt() {
		MyLog.e("API_CALL", Thread.currentThread().getStackTrace()[2].getMethodName());
		generation++;
		Receiver.stopEngine();
	}

	/**
	 * @return null when Constant holds the account, else the failure reason
	 */
	private String requestAccount(String cmsHost, String imei, String iccid, String deviceType) {
		String json;
		HttpURLConnection c = null;
		try {
			// Each query value is URL-encoded, and a null value is sent as an empty one.
			URL url = new URL("http://" + cmsHost + ":8090/cms/account?imei=" + encode(imei) + "&iccid=" + encode(iccid) + "&type="
					+ encode(deviceType));
			c = (HttpURLConnection) url.openConnection();
			c.setConnectTimeout(10000);
			c.setReadTimeout(10000);
			// Any status other than 200, such as 404 or 500, becomes reason 49.
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
				MyLog.e(TAG, "CMS answered " + c.getResponseCode());
				return "49";
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = c.getInputStream()) {
				byte[] buf = new byte[4096];
				// Reads until read returns 0 or -1, collecting the whole body before decoding it
				// as UTF-8.
				for (int n; (n = in.read(buf)) > 0; ) {
					out.write(buf, 0, n);
				}
			}
			json = out.toString("UTF-8");
		} catch (SocketTimeoutException e) {
			MyLog.e(TAG, "CMS time-out: " + e);
			return "48";
		} catch (IOException e) {
			MyLog.e(TAG, "CMS not reached: " + e);
			return "44";
		} finally {
			// Runs on every path, including the early return of 49, so the connection is always
			// released.
			if (c != null) {
				c.disconnect();
			}
		}
		try {
			JSONObject o = new JSONObject(json);
			int code = o.getInt("code");
			if (code != 0) {
				// Codes 46, 47, 50 and 51 are passed through as they are; any other non-zero code
				// maps to 49, e.g. 47 gives "47" and 3 gives "49".
				return code == 46 || code == 47 || code == 50 || code == 51 ? String.valueOf(code) : "49";
			}
			// server, port, user and password are required: if one is absent getString or getInt
			// throws JSONException and the result is 49.
			Constant.server = o.getString("server");
			Constant.port = o.getInt("port");
			Constant.userName = o.getString("user");
			Constant.password = o.getString("password");
			Constant.displayname = o.optString("name", "");
			Constant.imei = imei;
			Constant.iccid = iccid;
			Constant.model = Build.MODEL;
			// Every entry must parse as an integer, otherwise NumberFormatException also gives 49;
			// an absent list leaves SupportType as whatever int array an empty string yields.
			List<String> types = SipMessage.list(o.optString("callTypes", ""));
			int[] supported = new int[types.size()];
			for (int i = 0; i < supported.length; i++) {
				supported[i] = Integer.parseInt(types.get(i));
			}
			CallType.SupportType = supported;
			// Only an upgrade value of 1 turns the check on; absent or any other value turns it
			// off.
			DeviceInfo.CONFIG_CHECK_UPGRADE = o.optInt("upgrade", 0) == 1;
			MyLog.e(TAG, "account " + Constant.userName + "@" + Constant.server + ":" + Constant.port);
			return null;
		} catch (JSONException | NumberFormatException e) {
			MyLog.e(TAG, "CMS answer not understood: " + json);
			return "49";
		}
	}

	private static String encode(String s) throws UnsupportedEncodingException {
		return URLEncoder.encode(s == null ? "" : s, "UTF-8");
	}
}
