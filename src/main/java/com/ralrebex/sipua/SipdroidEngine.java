/*
 * Thin front for UserAgent: StartEngine creates and starts it, and register, call, makeAntaCall
 * and halt forward to it without a null check, so StartEngine must run first.
 */
package com.ralrebex.sipua;

import com.aldarex.bean.RegisterListener;

import org.zoolu.tools.MyLog;

public class SipdroidEngine {

	/** The local clock minus the server's Date, in ms. */
	public static long serverTimeVal = 0;

	public UserAgent ua;

	public void StartEngine() {
		MyLog.e("SipdroidEngine", "StartEngine()");
		ua = new UserAgent();
		ua.start();
	}

	public boolean isRegistered(boolean checkNow) {
		return ua != null && ua.isRegistered();
	}

	/**
	 * REGISTERs again with Constant's account.
	 */
	public void register() {
		ua.register(null);
	}

	public void register(RegisterListener listener) {
		ua.register(listener);
	}

	public void call(String num, boolean isSendNow, boolean isVideo) {
		// isVideo picks call type 2, else 1; makeAntaCall likewise maps isBroadcast to 5, else 4.
		ua.call(num, isVideo ? 2 : 1);
	}

	public void makeAntaCall(String user, String num, boolean isSendNow, boolean isBroadcast) {
		MyLog.e("SipdroidEngine", "makeAntaCall() user = " + user + ", num = " + num);
		ua.call(num, isBroadcast ? 5 : 4);
	}

	public void halt() {
		MyLog.e("SipdroidEngine", "halt()");
		ua.stop();
	}
}
