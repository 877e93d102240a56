package com.ralrebex.sipua.ui;

import android.content.Context;

import com.ralrebex.sipua.SipdroidEngine;
import com.ralrebex.sipua.UserAgent;

public class Receiver {

	public static Context mContext;
	public static SipdroidEngine mSipdroidEngine;
	/** 0 idle, 1 incoming, 2 outgoing, 3 in call */
	public static volatile int call_state = 0;

	/**
	 * The one engine, started when it is first asked for.
	 */
	public static synchronized SipdroidEngine engine(Context context) {
		if (mContext == null) {
			mContext = context;
		}
		if (mSipdroidEngine == null) {
			mSipdroidEngine = new SipdroidEngine();
			mSipdroidEngine.StartEngine();
		}
		return mSipdroidEngine;
	}

	public static UserAgent GetCurUA() {
		return engine(mContext).ua;
	}

	/**
	 * Logs out and stops the engine; a later engine(Context) starts a new one.
	 */
	public static synchronized void stopEngine() {
		if (mSipdroidEngine != null) {
			mSipdroidEngine.halt();
			mSipdroidEngine = null;
		}
		call_state = 0;
	}
}
