/*
 * Applies GIS settings to positioning and reporting. Each setter stores its value in the shared
 * MemoryMg singleton, then restarts whatever depends on it, but only while the GIS mode is
 * non-zero; while GIS is off the values wait until setGisMode turns it on. Positioning runs
 * through one backend at a time, chosen by the Baidu mode, and reports are scheduled on
 * MyHandlerThread. The public methods are synchronized on the class, so two settings changes never
 * interleave.
 */
package com.aldarex.bean;

import com.ralrebex.location.BDLocation;
import com.ralrebex.location.MemoryMg;
import com.ralrebex.location.MyHandlerThread;
import com.ralrebex.location.validator.GPSService;
import com.ralrebex.sipua.SipUAApp;
import com.ralrebex.utils.LogUtil;

/**
 * Baidu mode 1, 2, 3 position through BDLocation in that location mode, 0 through GPSService. GIS
 * mode 0 stops positioning and reporting; any other mode runs them. Intervals are in seconds.
 */
public class GisManager {

	private static final String TAG = "GisManager";

	/**
	 * The GPSService in use, non-null only while Baidu mode 0 positioning runs; stopPositioning
	 * stops and clears it.
	 */
	private static GPSService sGPSService;

	public static synchronized void setBaiduMode(int mode) {
		LogUtil.makeLog(TAG, "setBaiduMode(" + mode + ")");
		MemoryMg.getInstance().BaiduLocationModel = mode;
		if (MemoryMg.getInstance().GpsLocationModel != 0) {
			startPositioning();
		}
	}

	public static synchronized void setGisMode(int mode) {
		LogUtil.makeLog(TAG, "setGisMode(" + mode + ")");
		MemoryMg.getInstance().GpsLocationModel = mode;
		if (mode == 0) {
			stopPositioning();
			MyHandlerThread.getMHThreadInstance().stopReporting();
		} else {
			startPositioning();
			MyHandlerThread.getMHThreadInstance().startReporting();
		}
	}

	public static synchronized void setPositioningInterval(int seconds) {
		LogUtil.makeLog(TAG, "setPositioningInterval(" + seconds + ")");
		MemoryMg.getInstance().PositioningInterval = seconds;
		if (MemoryMg.getInstance().GpsLocationModel != 0) {
			startPositioning();
		}
	}

	public static synchronized void setReportingInterval(int seconds) {
		LogUtil.makeLog(TAG, "setReportingInterval(" + seconds + ")");
		MemoryMg.getInstance().ReportingInterval = seconds;
		if (MemoryMg.getInstance().GpsLocationModel != 0) {
			// startReporting drops the pending report first, so the next one comes a full new
			// interval from now.
			MyHandlerThread.getMHThreadInstance().startReporting();
		}
	}

	private static void startPositioning() {
		// Stopping both backends first means a switch from GPSService to BDLocation, or back,
		// never leaves two running.
		stopPositioning();
		int baiduMode = MemoryMg.getInstance().BaiduLocationModel;
		if (baiduMode == 0) {
			sGPSService = new GPSService(SipUAApp.getAppContext());
			sGPSService.startService();
		} else {
			BDLocation.getInstance().start(baiduMode);
		}
	}

	private static void stopPositioning() {
		if (sGPSService != null) {
			sGPSService.stopService();
			sGPSService = null;
		}
		// Called even when GPSService was the backend; BDLocation.stop returns at once when it was
		// not started.
		BDLocation.getInstance().stop();
	}
}
