/*
 * Holds the app Context and lazily creates one shared Handler, which other classes use to post
 * work to the main thread.
 */
package com.ralrebex.sipua;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SipUAApp {

	public static Context mContext;

	private static Handler sMainHandler;

	public static Context getAppContext() {
		return mContext;
	}

	public static synchronized Handler getMainThreadHandler() {
		if (sMainHandler == null) {
			sMainHandler = new Handler(Looper.getMainLooper());
		}
		return sMainHandler;
	}
}
