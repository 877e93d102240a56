/*
 * Reports whether the phone itself is in a call, by asking TelephonyManager each time through a
 * lazily created singleton.
 */
package com.ralrebex.bluetooth;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.ralrebex.sipua.SipUAApp;

/**
 * The phone's own call state (a GSM call, not a PTT one).
 */
public class MyPhoneStateListener {

	private static MyPhoneStateListener sInstance;

	private MyPhoneStateListener() {
	}

	public static synchronized MyPhoneStateListener getInstance() {
		if (sInstance == null) {
			sInstance = new MyPhoneStateListener();
		}
		return sInstance;
	}

	public boolean isInCall() {
		TelephonyManager tm = (TelephonyManager) SipUAApp.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
		// Ringing and off-hook both count as in a call; if the telephony service is unavailable
		// the answer is false.
		return tm != null && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
	}
}
