/*
 * Runs GIS reporting on one background HandlerThread, created and started lazily as a singleton.
 * startReporting queues a report after the reporting interval; each handled report message sends
 * the pending gps_info rows through the current UserAgent and queues the next one, so reports
 * repeat until stopReporting removes the queued message. Rows are deleted only when a delete
 * message carrying their E_ids arrives.
 */
package com.ralrebex.location;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.ralrebex.sipua.UserAgent;
import com.ralrebex.sipua.ui.Receiver;
import com.ralrebex.utils.LogUtil;

import java.util.List;

/**
 * Message 1 reports the pending gps_info rows and comes again after the reporting interval;
 * message 3 deletes the rows whose E_ids it carries.
 */
public class MyHandlerThread extends HandlerThread {

	private static final String TAG = "MyHandlerThread";

	static final int MSG_REPORT = 1;
	static final int MSG_DELETE = 3;

	static MyHandlerThread sInstance;

	/**
	 * Set right after the thread starts; getLooper blocks until the new thread's looper exists.
	 */
	public Handler mInnerHandler;

	public static synchronized MyHandlerThread getMHThreadInstance() {
		if (sInstance == null) {
			sInstance = new MyHandlerThread();
			// start must come before getLooper, which otherwise returns null for a thread that has
			// not started.
			sInstance.start();
			sInstance.mInnerHandler = sInstance.new InnerHandler(sInstance.getLooper());
		}
		return sInstance;
	}

	private MyHandlerThread() {
		super("MyHandlerThread");
	}

	public void sendMessage(Message msg) {
		mInnerHandler.sendMessage(msg);
	}

	public void startReporting() {
		// Seconds times 1000L as a long, so e.g. 60 gives 60000 ms without int overflow.
		long delay = MemoryMg.getInstance().ReportingInterval * 1000L;
		LogUtil.makeLog(TAG, "startReporting() every " + delay + " ms");
		// Removing first means repeated calls leave just one queued report, timed from the latest
		// call.
		mInnerHandler.removeMessages(MSG_REPORT);
		mInnerHandler.sendEmptyMessageDelayed(MSG_REPORT, delay);
	}

	public void stopReporting() {
		LogUtil.makeLog(TAG, "stopReporting()");
		mInnerHandler.removeMessages(MSG_REPORT);
	}

	private void report() {
		MyLocationManager manager = MyLocationManager.getDefault();
		List<GpsInfo> infos = GPSInfoDataBase.getInstance().getAll();
		LogUtil.makeLog(TAG, "report() " + infos.size() + " pending");
		UserAgent ua = Receiver.GetCurUA();
		for (GpsInfo info : infos) {
			// Only rows that onPrepareToSend accepts are sent; none are deleted here.
			if (manager.onPrepareToSend(info)) {
				ua.sendGpsInfo(info);
				manager.onSended(info);
			}
		}
		manager.checkLastHeartBeatTimeout();
		manager.checkLocations();
	}

	class InnerHandler extends Handler {

		InnerHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REPORT:
				report();
				// Uses the interval current at this moment, so a changed interval applies from the
				// next report on even without startReporting.
				sendEmptyMessageDelayed(MSG_REPORT, MemoryMg.getInstance().ReportingInterval * 1000L);
				break;
			case MSG_DELETE:
				// msg.obj must be a String[] of E_ids; null entries are skipped by delete.
				GPSInfoDataBase.getInstance().delete((String[]) msg.obj);
				break;
			default:
				break;
			}
		}
	}
}
