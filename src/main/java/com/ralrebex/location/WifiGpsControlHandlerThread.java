/*
 * Runs posted Runnables one at a time on a single background thread, which the first post creates
 * and starts; later posts queue on that thread's looper.
 */
package com.ralrebex.location;

import android.os.Handler;
import android.os.HandlerThread;

public class WifiGpsControlHandlerThread extends HandlerThread {

	private static WifiGpsControlHandlerThread sInstance;

	private Handler mHandler;

	private WifiGpsControlHandlerThread() {
		super("WifiGpsControlHandlerThread");
	}

	public static synchronized void post(Runnable runnable) {
		if (sInstance == null) {
			sInstance = new WifiGpsControlHandlerThread();
			sInstance.start();
			sInstance.mHandler = new Handler(sInstance.getLooper());
		}
		sInstance.mHandler.post(runnable);
	}
}
