/*
 * Two helpers: one stops the SIP engine while the process keeps running, and one builds random
 * strings of digits and lowercase letters.
 */
package com.ralrebex.utils;

import android.content.Context;

import com.ralrebex.sipua.ui.Receiver;

import java.security.SecureRandom;

public class Tools {

	private static final String CHARS = "0123456789abcdefghijklmnopqrstuvwxyz";
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Logs out (REGISTER with Expires 0) and stops the engine; the process goes on.
	 */
	public static void exitApp2(Context context) {
		LogUtil.makeLog("Tools", "exitApp2()");
		Receiver.stopEngine();
	}

	public static String getRandomCharNum(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// Each character comes from SecureRandom.nextInt over the 36 in CHARS, so every
			// character is equally likely; a length of 0 gives an empty string.
			sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
		}
		return sb.toString();
	}
}
