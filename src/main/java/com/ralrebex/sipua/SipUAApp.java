package com.ralrebex.sipua;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SipUAApp extends Application {

	public static Context mContext;

	private static Handler sMainHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
	}

	public static Context getAppContext() {
		return mContext;
	}

	/**
	 * The main thread's handler. Not named getMainThreadHandler: that name is taken by an instance
	 * method of Context in the platform classes that this code is compiled against.
	 */
	public static synchronized Handler getMainHandler() {
		if (sMainHandler == null) {
			sMainHandler = new Handler(Looper.getMainLooper());
		}
		return sMainHandler;
	}
}
