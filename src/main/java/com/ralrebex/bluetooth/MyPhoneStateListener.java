package com.ralrebex.bluetooth;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.ralrebex.sipua.SipUAApp;

/**
 * The phone's own call state (a GSM call, not a PTT one).
 */
public class MyPhoneStateListener {

	private static MyPhoneStateListener sInstance;

	private final TelephonyManager mTelephonyManager;

	private MyPhoneStateListener(Context context) {
		mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public static synchronized MyPhoneStateListener getInstance() {
		if (sInstance == null) {
			sInstance = new MyPhoneStateListener(SipUAApp.getAppContext());
		}
		return sInstance;
	}

	public boolean isInCall() {
		return mTelephonyManager != null && mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
	}
}
