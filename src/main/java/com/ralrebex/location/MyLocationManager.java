/*
 * Keeps the app's location handling in one shared instance. A map keyed by E_id follows each
 * outgoing GPS record through the prepare, send and success callbacks and allows up to three
 * sends; checkLocations then removes finished records and posts their ids to MyHandlerThread for
 * database deletion. checkLocation filters each incoming fix, either an Android Location or a
 * com.baidu.location.BDLocation, by type, accuracy and the speed implied by the previous accepted
 * fix. A nested GpsStatus listener sorts satellite reception into states, restarts a 15-minute
 * timer on each change, and publishes the state in a static field that gpsEnergySave reads. Other
 * members watch the system location mode and raise it to high accuracy, broadcast locate-state
 * changes, and restart or switch the BDLocation mode controller when BDLocation fixes stop
 * changing.
 */
package com.ralrebex.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.ralrebex.sipua.SipUAApp;
import com.ralrebex.sipua.SystemService;
import com.ralrebex.utils.LogUtil;
import com.ralrebex.utils.Zed3Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MyLocationManager {

	private static final String TAG = "testgps";
	/**
	 * Created when the class loads. The constructor asks SipUAApp.getAppContext() for the
	 * LocationManager, so the application context must exist before this class is first used.
	 */
	private static  MyLocationManager sDefault = new MyLocationManager();
	
	/**
	 * 60 000 ms. bDRestartMechanism switches modes only after identical moving fixes have lasted
	 * longer than this.
	 */
	private static final int BDLOCATION_RESTARTDELAY = 1*60*1000;//百度定位延迟重启60s;
	
	public static GPSInfoDataBase gpsDB = GPSInfoDataBase.getInstance();
	/**
	 * Opened lazily by deleteLocation from gpsDB, and reopened if it was closed.
	 */
	SQLiteDatabase db;

	/**
	 * Send-tracking records keyed by GpsInfo.E_id, changed by the synchronized send callbacks,
	 * checkLocations and checkLastHeartBeatTimeout.
	 */
	private Map<String, MyLocation> mMyLocationMap = new HashMap<String, MyLocation>();
	/**
	 * Scratch list reused by checkLocations. Keys are collected during iteration, removed from the
	 * map afterwards, and the list is then cleared.
	 */
	private List<String> mDeleteLocationKeys = new ArrayList<String>();

	public static MyLocationManager getDefault() {
		return sDefault;
	}

	public MyLocationManager() {
		mLocationManager = (LocationManager) SipUAApp.getAppContext().getSystemService(Context.LOCATION_SERVICE);
		mMyGpsStatusListener = new MyGpsStatusListener(mLocationManager);
	}

	/**
	 * Deletes the record's gps_info rows by E_id inside a transaction. endTransaction in finally
	 * commits only if setTransactionSuccessful was reached, so a failing delete is rolled back and
	 * only logged. A record without an E_id skips the database step.
	 */
	private void deleteLocation(MyLocation myLocation) {

		Zed3Log.debug(TAG, "LocationManager#deleteLocation myLocation=" + myLocation.toString());

		if (db == null || !db.isOpen())
			db = gpsDB.getWritableDatabase();
		if (myLocation.mGpsInfo != null && !TextUtils.isEmpty(myLocation.mGpsInfo.E_id)) {
			try {
				db.beginTransaction();
				db.delete("gps_info", "E_id = ?", new String[] { myLocation.mGpsInfo.E_id });
				db.setTransactionSuccessful();
			} catch (Exception e) {
				Zed3Log.debug(TAG, "LocationManager#deleteLocation exception:" + e.toString());

			} finally {
				db.endTransaction();
			}

		}

		// Removal from the map runs even when the database step was skipped. The empty catch
		// absorbs the NullPointerException thrown when mGpsInfo is null.
		try {
			mMyLocationMap.remove(myLocation.mGpsInfo.E_id);
		} catch (Exception e) {
		}

	}

	/**
	 * Decides whether a GpsInfo may be sent now. An unknown E_id is registered as a new MyLocation
	 * and allowed. A known one is allowed only if it was sent before, has not succeeded and has
	 * fewer than three sends. Example: after two onSended calls mSendCount is 2 and the answer is
	 * true; after the third it is 3 and the answer stays false until checkLastHeartBeatTimeout
	 * lowers it. A null argument returns false.
	 */
	public synchronized boolean onPrepareToSend(GpsInfo gpsInfo) {
		boolean result = true;
		if (gpsInfo == null) {
			result = false;
			return result;
		}
		LogUtil.makeLog(TAG, "LocationManager#onPrepareToSend GpsInfo is " + gpsInfo.toString());

		MyLocation myLocation = mMyLocationMap.get(gpsInfo.E_id);
		if (myLocation != null) {
			int sendCount = myLocation.getSendCount();

			// A record that was registered but never passed to onSended is refused here. So two
			// calls with no onSended in between allow only the first.
			if (!myLocation.mSended) {
				LogUtil.makeLog(TAG, "LocationManager#onPrepareToSend myLocation.mSended is false ignore");
				result = false;
			} else if (myLocation.mSendSuccess) {
				LogUtil.makeLog(TAG, "LocationManager#onPrepareToSend myLocation.mSendSuccess is true ignore");
				result = false;
			} else if (sendCount >= 3) {
				LogUtil.makeLog(TAG, "LocationManager#onPrepareToSend sendCount is " + sendCount + " ignore");
				result = false;
			}

		} else {
			LogUtil.makeLog(TAG, "LocationManager#onPrepareToSend new location");
			myLocation = new MyLocation(gpsInfo);
			mMyLocationMap.put(gpsInfo.E_id, myLocation);
		}

		return result;
	}

	/**
	 * Counts one send attempt and marks the record sent. Records not registered by onPrepareToSend
	 * are only logged.
	 */
	public synchronized void onSended(GpsInfo GpsInfo) {
		if(GpsInfo == null){
			LogUtil.makeLog(TAG, "LocationManager#onSended gpsInfo == null ");
			return;
		}
		MyLocation myLocation = mMyLocationMap.get(GpsInfo.E_id);
		if (myLocation != null) {
			myLocation.mSendCount++;
			myLocation.mSended = true;

		}

		LogUtil.makeLog(TAG, "LocationManager#onSended GpsInfo is " + GpsInfo.toString());

	}

	/**
	 * Marks success by E_id, so the next onPrepareToSend refuses the record and the next
	 * checkLocations removes it. Unknown ids are ignored.
	 */
	public synchronized void onSendSuccess(String eid) {
		LogUtil.makeLog(TAG, "LocationManager#onSendSuccess GpsInfo EID is " + eid);
		MyLocation myLocation = mMyLocationMap.get(eid);
		if (myLocation != null) {
			myLocation.mSendSuccess = true;
			LogUtil.makeLog(TAG, "LocationManager#onSendSuccess myLocation is " + myLocation.toString());

		}

	}

	/**
	 * Removes records that succeeded, were never sent, or reached three sends, and hands their
	 * E_ids to the handler thread for database deletion. Removal waits for a second loop because
	 * removing from the map while iterating its entrySet would throw
	 * ConcurrentModificationException.
	 */
	public synchronized void checkLocations() {

		LogUtil.makeLog(TAG, "LocationManager#checkLocations mMyLocationMap.size() " + mMyLocationMap.size());

		for (Map.Entry<String, MyLocation> entry : mMyLocationMap.entrySet()) {
			System.out.println("key= " + entry.getKey() + " and value= " + entry.getValue());
			MyLocation myLocation = entry.getValue();

			LogUtil.makeLog(TAG, "LocationManager#checkLocations myLocation is " + myLocation.toString());

			if (myLocation.mSendSuccess) {
				LogUtil.makeLog(TAG, "LocationManager#checkLocations sendSuccess delete");
				mDeleteLocationKeys.add(entry.getKey());
			} else if (!myLocation.mSended) {
				LogUtil.makeLog(TAG, "LocationManager#checkLocations unSend delete");
				mDeleteLocationKeys.add(entry.getKey());
			} else if (myLocation.getSendCount() >= 3) {
				LogUtil.makeLog(TAG, "LocationManager#checkLocations send out of count " + myLocation.getSendCount() + " delete");
				mDeleteLocationKeys.add(entry.getKey());
			}

		}

		if (mDeleteLocationKeys.size() == 0) {
			return;
		}

		// The array is sized for every key, but only records with a non-empty E_id fill a slot, so
		// trailing slots can stay null. Example: three keys where one record lacks an E_id give
		// {id1, id2, null}.
		String[] E_ids = new String[mDeleteLocationKeys.size()];
		MyLocation myLocation = null;
		int index = 0;
		for (String key : mDeleteLocationKeys) {
			MyLocation tmpMyLocation = mMyLocationMap.get(key);

			if (tmpMyLocation != null) {
				myLocation = mMyLocationMap.remove(key);
				if (myLocation.mGpsInfo != null && !TextUtils.isEmpty(myLocation.mGpsInfo.E_id)) {
					E_ids[index] = myLocation.mGpsInfo.E_id;
					index++;
				}
			}

		}

		// delete the given points from the database
		MyHandlerThread.getMHThreadInstance().sendMessage(
				Message.obtain(MyHandlerThread.getMHThreadInstance().mInnerHandler, MyHandlerThread.MSG_DELETE, E_ids));

		LogUtil.makeLog(TAG, "LocationManager#checkLocations mMyLocationMap.size() " + mMyLocationMap.size());

		mDeleteLocationKeys.clear();

	}

	/**
	 * Action and extra used by updateState; the extra carries one of the STATE_LOCATE_* ints
	 * below.
	 */
	public static final String ACTION_LOCATE_STATE_CHANGED = "com.ralrebex.action.ACTION_LOCATE_STATE_CHANGED";

	public static final String EXTRA_LOCATE_STATE = "com.ralrebex.extra.EXTRA_LOCATE_STATE";

	public static final int STATE_LOCATE_STARTED = 0;

	public static final int STATE_LOCATE_SUCCESS = 1;

	public static final int STATE_LOCATE_TIMEOUT = 2;

	public static final int STATE_LOCATE_STOPPED = 3;

	/**
	 * Broadcasts the given action through the app context, with the state in EXTRA_LOCATE_STATE.
	 * The state is not validated: unknown values are sent as they are and only labelled
	 * unknowState in the log.
	 */
	public void updateState(String actionStarLocateStateChanged, int state) {
		LogUtil.makeLog(TAG, "MyLocationManager.updateState(" + actionStarLocateStateChanged + " , " + getStateStr(state) + ")");
		Intent intent1 = new Intent(actionStarLocateStateChanged);
		intent1.putExtra(EXTRA_LOCATE_STATE, state);
		SipUAApp.getAppContext().sendBroadcast(intent1);
	}

	/**
	 * Builds a log label from the number followed by its constant name, such as "1
	 * STATE_LOCATE_SUCCESS".
	 */
	private String getStateStr(int state) {
		String str = state + " ";
		switch (state) {
		case STATE_LOCATE_STARTED:
			str += "STATE_LOCATE_STARTED";
			break;
		case STATE_LOCATE_SUCCESS:
			str += "STATE_LOCATE_SUCCESS";
			break;
		case STATE_LOCATE_TIMEOUT:
			str += "STATE_LOCATE_TIMEOUT";
			break;
		case STATE_LOCATE_STOPPED:
			str += "STATE_LOCATE_STOPPED";
			break;
		default:
			str += "unknowState ";
			break;
		}
		return str;
	}

	/**
	 * Reads Settings.Secure.LOCATION_MODE. If the setting is missing, the exception is logged and
	 * 0 is returned, which equals LOCATION_MODE_OFF.
	 */
	public int getLocationMode() {
		int ret = 0;
		try {
			ret = Settings.Secure.getInt(SipUAApp.getAppContext().getContentResolver(), Settings.Secure.LOCATION_MODE);

		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
			Log.e(TAG, "getLocationMode() exception " + e.getMessage());
		}

		LogUtil.makeLog(TAG, "getLocationMode() return " + getLocationModeStr(ret));
		return ret;

	}

	/**
	 * Cycles OFF to SENSORS_ONLY to BATTERY_SAVING to HIGH_ACCURACY and back to OFF. An
	 * unrecognised mode yields OFF.
	 */
	private int getNextMode(int mode) {
		int ret = Settings.Secure.LOCATION_MODE_OFF;

		switch (mode) {
		case Settings.Secure.LOCATION_MODE_OFF:
			ret = Settings.Secure.LOCATION_MODE_SENSORS_ONLY;
			break;
		case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
			ret = Settings.Secure.LOCATION_MODE_BATTERY_SAVING;
			break;
		case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
			ret = Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
			break;
		case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
			ret = Settings.Secure.LOCATION_MODE_OFF;
			break;
		default:
			Log.i(TAG, "getNextMode(" + mode + ") unkown mode");
		}

		return ret;

	}

	/**
	 * Label for logs only; an unrecognised mode falls back to the OFF label.
	 */
	private String getLocationModeStr(int mode) {
		String ret = "Secure.LOCATION_MODE_OFF";

		switch (mode) {
		case Settings.Secure.LOCATION_MODE_OFF:
			ret = "Secure.LOCATION_MODE_OFF";
			break;
		case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
			ret = "Secure.LOCATION_MODE_SENSORS_ONLY";
			break;
		case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
			ret = "Secure.LOCATION_MODE_BATTERY_SAVING";
			break;
		case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
			ret = "Secure.LOCATION_MODE_HIGH_ACCURACY";
			break;
		default:
			Log.i(TAG, "getNextMode(" + mode + ") unkown mode");
		}

		return ret;

	}

	/**
	 * Guards receiver registration so that repeated start or stop calls are ignored. Unregistering
	 * a receiver that is not registered would throw IllegalArgumentException.
	 */
	boolean mCheckingStarted;

	/**
	 * Registers the mode-change receiver on the application context; pair each call with
	 * stopCheckingLocationMode.
	 */
	public synchronized void startCheckingLocationMode(String caller) {

		if (mCheckingStarted) {
			LogUtil.makeLog(TAG, "startCheckingLocationMode(" + caller + ") mCheckingStarted is true,ignore");
			return;
		}

		LogUtil.makeLog(TAG, "startCheckingLocationMode(" + caller + ")");
		SipUAApp.getAppContext().registerReceiver(mLocationModeChangedReceiver, mLocationModeChangedFilter);
		mCheckingStarted = true;
	}

	public synchronized void stopCheckingLocationMode(String caller) {

		if (!mCheckingStarted) {
			LogUtil.makeLog(TAG, "stopCheckingLocationMode(" + caller + ") mCheckingStarted is false,ignore");
			return;
		}

		LogUtil.makeLog(TAG, "stopCheckingLocationMode(" + caller + ")");
		SipUAApp.getAppContext().unregisterReceiver(mLocationModeChangedReceiver);
		mCheckingStarted = false;
	}

	IntentFilter mLocationModeChangedFilter = new IntentFilter("android.location.MODE_CHANGED");

	/**
	 * Reacts only to the MODE_CHANGED action and rechecks the mode each time it changes.
	 */
	BroadcastReceiver mLocationModeChangedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			LogUtil.makeLog(TAG, "mLocationModeChangedReceiver().onReceive()");
			if (intent != null && "android.location.MODE_CHANGED".equals(intent.getAction())) {
				checkLocationMode();
			}

		}
	};

	/**
	 * Leaves OFF and HIGH_ACCURACY alone and lifts SENSORS_ONLY or BATTERY_SAVING to
	 * HIGH_ACCURACY. If the write raises another MODE_CHANGED broadcast, the recheck finds
	 * HIGH_ACCURACY and does nothing, so it does not loop.
	 */
	protected void checkLocationMode() {
		int mode = getLocationMode();

		if (mode != Settings.Secure.LOCATION_MODE_OFF && mode != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {

			LogUtil.makeLog(TAG, "checkLocationMode() LOCATE_MODE_PHONE_GPS " + getLocationModeStr(mode) + "-->" + getLocationModeStr(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY));

			setLocationMode(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
		}

	}

	/**
	 * Writing a Secure setting needs the WRITE_SECURE_SETTINGS permission; without it putInt
	 * throws SecurityException.
	 */
	public void setLocationMode(int mode) {
		LogUtil.makeLog(TAG, "setLocationMode(" + getLocationModeStr(mode) + ")");
		Settings.Secure.putInt(SipUAApp.getAppContext().getContentResolver(), Settings.Secure.LOCATION_MODE, mode);
	}

	
	long mLastBDGpsLocationTime=0;
	/**
	 * Forgets the last accepted fix, so the next network fix skips the speed check in
	 * checkLocation.
	 */
	public void resetLastLocaiton() {
		mLastCorrectLocation=null;
	}

	/**
	 * Last fix accepted by checkLocation, either a Location or a BDLocation; getRealSpeed measures
	 * against it.
	 */
	private Object mLastCorrectLocation = null;
	private Object mLastErrorLocation = null;

	/**
	 * Accepts or rejects a fix, and on acceptance keeps it as the reference for the next speed
	 * check. Rejected cases: null or unsupported type; a BDLocation whose locType is neither GPS
	 * nor network; accuracy of 100 or more, unless GpsLocationModel is 5; a network BDLocation
	 * implying 150 km/h or more from the previous accepted fix.
	 */
	public boolean checkLocation(Object locationObject) {
		if (locationObject == null) {

			LogUtil.makeLog(TAG, "MyLocationManager.checkLocation() null return false");
			return false;
		}

		String logStr = "";

		long currentTime = System.currentTimeMillis();

		Location gpsLocation = null;

		com.baidu.location.BDLocation bdLocation = null;
		float radius = 0;
		long gpsTimeSperet = 0;
		String bdlocationTime = "";
		int locType = 0;

		double mLon = 0;
		double mLat = 0;
		float mSpeed = 0;

		if (locationObject instanceof Location) {

			gpsLocation = (Location) locationObject;

			mLon = gpsLocation.getLongitude();
			mLat = gpsLocation.getLatitude();

			gpsTimeSperet = gpsLocation.getTime();

			String gps_time = dateFormat.format(new Date(gpsTimeSperet));

			mSpeed = gpsLocation.getSpeed();

			radius = gpsLocation.getAccuracy();

			// Location.getSpeed is in metres per second, so the log multiplies by 3.6 to show
			// km/h. The BDLocation branch logs its speed unscaled.
			logStr = "location[" + mLon + "," + mLat + "," + gps_time + "," + radius + "," + mSpeed * 3.6f + "] ";

		} else if (locationObject instanceof com.baidu.location.BDLocation) {

			bdLocation = (com.baidu.location.BDLocation) locationObject;

			mLon = bdLocation.getLongitude();
			mLat = bdLocation.getLatitude();

			mSpeed = bdLocation.getSpeed();

			bdlocationTime = bdLocation.getTime();

			radius = bdLocation.getRadius();

			locType = bdLocation.getLocType();

			logStr = "location[" + mLon + "," + mLat + "," + bdlocationTime + "," + locType + "," + radius + "," + mSpeed + "] ";

		} else {
			return false;
		}

		// the accepted location is stamped with the current time
		if (bdLocation != null) {
			bdLocation.setTime(dateFormat.format(new Date(currentTime)));

		} else if (gpsLocation != null) {
			gpsLocation.setTime(currentTime);
		}

		// The timestamp was overwritten above, before any check, so fixes rejected from here on
		// still carry the call time. getRealSpeed therefore measures whole seconds between
		// accepted calls, not between the provider's own fix times.
		if (locationObject instanceof com.baidu.location.BDLocation&& !checkLocationType(locType)) {
			LogUtil.makeLog(TAG, logStr +" MyLocationManager.checkLocation() locType " + locType + " return false");
			return false;
		}

		// GpsLocationModel 5 bypasses the accuracy limit. Otherwise a radius of 99.5 passes and
		// 100 fails.
		if(MemoryMg.getInstance().GpsLocationModel != 5){
			if (!checkLocationAccuracy(radius)) {
				LogUtil.makeLog(TAG, logStr + " MyLocationManager.checkLocation() accuracy " + radius + " return false");
				return false;
			}
		}


		double mSpeedOfLastLoc = 0;
		// The speed test applies only to network-type BDLocation fixes when a stored reference
		// exists. GPS fixes and Android Location fixes are judged on type and accuracy alone.
		if ((mLastCorrectLocation != null)&&(bdLocation != null&&bdLocation.getLocType() == com.baidu.location.BDLocation.TypeNetWorkLocation )) {
			mSpeedOfLastLoc = getRealSpeed(locationObject, mLastCorrectLocation);
			if (mSpeedOfLastLoc >= 150 ) {
				LogUtil.makeLog(TAG, logStr + " MyLocationManager.checkLocation() speed " + mSpeedOfLastLoc + " km/h return false");
				return false;
			}
		}

		mLastCorrectLocation = locationObject;

		return true;
	}

	/**
	 * Derives a speed between two fixes from their positions and their times in whole seconds.
	 * BDLocation times are parsed from the yyyy-MM-dd HH:mm:ss string, and a parse failure leaves
	 * that time at 0. The result of GpsTools.getSpeed is multiplied by 3.6, so a value of 45
	 * becomes 162 and fails the 150 limit.
	 */
	private double getRealSpeed(Object locationObject, Object cmpLocation) {

		long time1 = 0;
		long time2 = 0;

		double lng2 = 0;
		double lat2 = 0;

		double lng1 = 0;
		double lat1 = 0;

		if (locationObject instanceof com.baidu.location.BDLocation) {

			com.baidu.location.BDLocation bdlocation1 = (com.baidu.location.BDLocation) locationObject;

			lng1 = bdlocation1.getLongitude();
			lat1 = bdlocation1.getLatitude();
			try {
				time1 = dateFormat.parse(bdlocation1.getTime()).getTime() / 1000;
			} catch (ParseException e) {
				e.printStackTrace();
			}

		} else if (locationObject instanceof Location) {

			Location location1 = (Location) locationObject;
			lng1 = location1.getLongitude();
			lat1 = location1.getLatitude();
			time1 = location1.getTime() / 1000;

		}

		if (cmpLocation instanceof com.baidu.location.BDLocation) {

			com.baidu.location.BDLocation bdlocation2 = (com.baidu.location.BDLocation) cmpLocation;

			lng2 = bdlocation2.getLongitude();
			lat2 = bdlocation2.getLatitude();
			try {
				time2 = dateFormat.parse(bdlocation2.getTime()).getTime() / 1000;
			} catch (ParseException e) {
				e.printStackTrace();
			}

		} else if (cmpLocation instanceof Location) {

			Location location2 = (Location) cmpLocation;
			lng2 = location2.getLongitude();
			lat2 = location2.getLatitude();

			time2 = location2.getTime() / 1000;

		}

		double speed = GpsTools.getSpeed(lng2, lat2, time2, lng1, lat1, time1);

		speed = speed * 3.6f;

		return speed;

	}

	/**
	 * Only TypeGpsLocation and TypeNetWorkLocation return true. Every other listed type and any
	 * unknown code return false; the label is used only in the log.
	 */
	private boolean checkLocationType(int locType) {
		Boolean ret = false;
		String typeStr = "TypeNone";

		switch (locType) {
		case com.baidu.location.BDLocation.TypeNone:
			ret = false;
			typeStr = "TypeNone";
			break;
		case com.baidu.location.BDLocation.TypeGpsLocation:
			ret = true;
			typeStr = "TypeGpsLocation";
			break;
		case com.baidu.location.BDLocation.TypeNetWorkLocation:
			ret = true;
			typeStr = "TypeNetWorkLocation";
			break;
		case com.baidu.location.BDLocation.TypeOffLineLocation:
			ret = false;
			typeStr = "TypeOffLineLocation";
			break;
		case com.baidu.location.BDLocation.TypeServerError:
			ret = false;
			typeStr = "TypeServerError";
			break;
		case com.baidu.location.BDLocation.TypeNetWorkException:
			ret = false;
			typeStr = "TypeNetWorkException";
			break;
		case com.baidu.location.BDLocation.TypeCriteriaException:
			ret = false;
			typeStr = "TypeCriteriaException";
			break;
		case com.baidu.location.BDLocation.TypeCacheLocation:
			ret = false;
			typeStr = "TypeCacheLocation";
			break;
		case com.baidu.location.BDLocation.TypeOffLineLocationFail:
			ret = false;
			typeStr = "TypeOffLineLocationFail";
			break;
		case com.baidu.location.BDLocation.TypeOffLineLocationNetworkFail:
			ret = false;
			typeStr = "TypeOffLineLocationNetworkFail";
			break;
		default:
			typeStr = "TypeUnkownError";
			break;
		}

		LogUtil.makeLog(TAG, "MyLocationManager.checkLocationType(" + locType + ")" + typeStr + " return " + ret);

		return ret;
	}

	private static final int RESET_HIGHT_ACCURAC_DELAY = 60 * 1000;

	final long GPS_LOCATION_TIMEOUT_LIMIT_FOR_REENABLE_GPS = 15 * 60 * 1000;
	final long GPS_LOCATION_TIMEOUT_LIMIT_FOR_ENABLE_WIFI = 10 * 60 * 1000;

	final float SPEED_LIMIT_FOR_ENABLE_WIFI = 10;

	Timer wifiStateCheckingTimer = null;
	/**
	 * Non-null while a 15-minute timer is pending. The task sets it to null when it fires, and
	 * stopReenableGpsTimer does the same when it cancels.
	 */
	Timer reenableGpsTimer = null;

	/**
	 * Starts the one-shot timer only when none is pending, so repeated calls do not extend it. The
	 * task only logs the GPS state and clears the field, which lets the next call start a fresh
	 * timer.
	 */
	public void startReenableGpsTimer(String reason) {

		boolean isGpsEnabled = SystemService.isGpsEnabled();

		if (reenableGpsTimer == null) {

			LogUtil.makeLog(TAG, "MyLocationManager.startReenableGpsTimer(" + reason + ") gpsEnabled=" + isGpsEnabled);

			reenableGpsTimer = new Timer("reenableGpsTimer");

			TimerTask timerTask = new TimerTask() {

				@Override
				public void run() {
					LogUtil.makeLog(TAG, "startReenableGpsTimer(...).new TimerTask() {...}.run() gpsEnabled=" + SystemService.isGpsEnabled());

					reenableGpsTimer = null;

				}
			};

			reenableGpsTimer.schedule(timerTask, GPS_LOCATION_TIMEOUT_LIMIT_FOR_REENABLE_GPS);

			LogUtil.makeLog(TAG, "MyLocationManager.startReenableGpsTimer(" + reason + ") reenableGpsTimer.schedule(...) delay " + GPS_LOCATION_TIMEOUT_LIMIT_FOR_REENABLE_GPS);

		}
	}

	/**
	 * Cancelling and clearing lets the following startReenableGpsTimer begin a full new 15-minute
	 * countdown. The listener relies on this to restart the timer on each state change.
	 */
	public void stopReenableGpsTimer(String reason) {
		if (reenableGpsTimer != null) {
			reenableGpsTimer.cancel();
			reenableGpsTimer = null;

			LogUtil.makeLog(TAG, "MyLocationManager.stopReenableGpsTimer(" + reason + ") reenableGpsTimer.cancel()");
		}
	}

	/**
	 * Entry point for fixes from either provider. It forwards them to the GPS status listener, so
	 * a GPS fix resets the listener state and cancels the timer.
	 */
	public void onLocationChanged(Object location) {
		LogUtil.makeLog(TAG, "MyGpsStatusListener.onLocationChanged(" + location + ")");
		mMyGpsStatusListener.onLocationChanged(location);
		if (location instanceof com.baidu.location.BDLocation) {
			com.baidu.location.BDLocation bdLocation = (com.baidu.location.BDLocation) location;
			if (bdLocation.getLocType() == com.baidu.location.BDLocation.TypeGpsLocation) {
				bdLocation.getSpeed();
			}
		}
	}

	/**
	 * Sorts satellite reception into three states and restarts the timer only when the state
	 * changes. lastState is 0 at start and -1 after recycle(); neither matches a state, so the
	 * next status event always counts as a change.
	 */
	class MyGpsStatusListener implements GpsStatus.Listener {
		private final int STATE_NO_SATELLITE = 1;
		private final int STATE_NO_SNR = 2;
		private final int STATE_NO_LOCATION = 3;

		int lastState = 0;

		private LocationManager locationManager;

		MyGpsStatusListener(LocationManager locationManager) {
			this.locationManager = locationManager;
		}

		@Override
		public void onGpsStatusChanged(int event) {

			if (event == GpsStatus.GPS_EVENT_FIRST_FIX) {
				LogUtil.makeLog(TAG, "MyLocationManager.onGpsStatusChanged() GPS_EVENT_FIRST_FIX");
			} else if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {

				long currentTime = System.currentTimeMillis();

				// Satellite-status events are throttled to one per 10 s through the static
				// tmpTime; events that arrive sooner are dropped.
				if ((currentTime - tmpTime) > 10000) {
					tmpTime = currentTime;
				} else {
					return;
				}

				// 获取当前状态
				GpsStatus gpsStatus = locationManager.getGpsStatus(null);

				// 获取卫星颗数的默认最大值
				int maxSatellites = gpsStatus.getMaxSatellites();

				Iterator<GpsSatellite> iters = gpsStatus.getSatellites().iterator();
				// Despite its name, snrSum ends up holding the highest SNR seen, not a sum.
				float snrSum = 0;
				int count = 0;
				while (iters.hasNext() && count <= maxSatellites) {

					GpsSatellite gpsSatellite = iters.next();
					float snr = gpsSatellite.getSnr();

					// keeps the strongest signal-to-noise ratio seen
					if (snr > snrSum) {
						snrSum = snr;
					}

					count++;

					if(gpsSatellite != null){

						Log.i(TAG, "GpsSatellite Snr信噪比=" + snr + " ,hasAlmanac是否有年历表=" + gpsSatellite.hasAlmanac() + " , hasEphemeris是否有星历表 =" + gpsSatellite.hasEphemeris());

					}

				}

				LogUtil.makeLog(TAG, "MyLocationManager.onGpsStatusChanged() GPS_EVENT_SATELLITE_STATUS maxSatellites count = " + maxSatellites + ",satellites count = " + count + ",snr = " + snrSum);

				// Example: no satellites reported gives count 0 and STATE_NO_SATELLITE. Five
				// satellites all at SNR 0 give STATE_NO_SNR. Any satellite with a positive SNR
				// gives STATE_NO_LOCATION.
				if (count == 0) {
					if (lastState != STATE_NO_SATELLITE) {
						lastState = STATE_NO_SATELLITE;

						stopReenableGpsTimer("ount == 0");
						startReenableGpsTimer("STATE_NO_SATELLITE");
					}
				} else if (snrSum == 0) {
					if (lastState != STATE_NO_SNR) {
						lastState = STATE_NO_SNR;

						stopReenableGpsTimer("satellites count = " + count);
						startReenableGpsTimer("STATE_NO_SNR");

					}
				} else {
					if (lastState != STATE_NO_LOCATION) {
						lastState = STATE_NO_LOCATION;

						stopReenableGpsTimer("satellites count = " + count + ",snr = " + snrSum);
						startReenableGpsTimer("STATE_NO_LOCATION");

					}
				}
				// Published to the static field that gpsEnergySave reads, where 1 and 2 are the
				// no-satellite and no-SNR states.
				satellitestate = lastState;
				
				Log.i(TAG, "GpsSatellite  默认最大卫星数  =" + maxSatellites + " , 卫星数=" + count);

			} else if (event == GpsStatus.GPS_EVENT_STARTED) {
				LogUtil.makeLog(TAG, "MyLocationManager.onGpsStatusChanged() GPS_EVENT_STARTED");
			} else if (event == GpsStatus.GPS_EVENT_STOPPED) {
				// Stopping GPS resets lastState, so the first status event after a restart starts
				// a fresh timer.
				recycle();
				LogUtil.makeLog(TAG, "MyLocationManager.onGpsStatusChanged() GPS_EVENT_STOPPED");
			}

		}

		/**
		 * Any Android Location, or a BDLocation of GPS type, resets the state and cancels the
		 * pending timer. Network BDLocation fixes change nothing.
		 */
		public void onLocationChanged(Object location) {

			if(location == null){
				LogUtil.makeLog(TAG, "MyGpsStatusListener.onLocationChanged() location is null");
				return;
			}else if (location instanceof com.baidu.location.BDLocation) {

				com.baidu.location.BDLocation bdLocation = (com.baidu.location.BDLocation) (location);

				if(bdLocation.getLocType()==com.baidu.location.BDLocation.TypeGpsLocation) {
					recycle();
					stopReenableGpsTimer("MyGpsStatusListener.onLocationChanged(BDLocation) " + bdLocation.getLongitude() + "," + bdLocation.getAltitude() + "," + bdLocation.getLocType());
				}

			} else if (location instanceof Location) {
				Location gpsLocation = (Location) (location);

				recycle();
				stopReenableGpsTimer("MyGpsStatusListener.onLocationChanged(Location) " + gpsLocation.getLongitude() + "," + gpsLocation.getAltitude());
			}
		}

		public void recycle() {
			LogUtil.makeLog(TAG, "MyGpsStatusListener.recycle()");
			lastState = -1;
		}
	}

	/**
	 * Shared state of bDRestartMechanism. preLocation and preTime hold the last reference fix and
	 * when it was taken. isChanging blocks new switches until switchMode's delayed step clears it.
	 */
	static com.baidu.location.BDLocation preLocation;
	static com.baidu.location.BDLocation tmpLocation;
	private static long tmpTime = 0l;
	/**
	 * Format of BDLocation time strings, used both to stamp fixes in checkLocation and to parse
	 * them back; its resolution is one second.
	 */
	static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	static long preTime=System.currentTimeMillis();
	static boolean isChanging = false;
	/**
	 * Copy of the listener's lastState: 1 no satellites, 2 no SNR, 3 satellites with signal, -1
	 * after recycle.
	 */
	private static int satellitestate = 0;
	/**
	 * Restarts the BDLocation singleton on whatever thread runs it.
	 */
	public Runnable restartGpsRunnable =new Runnable() {
		
		@Override
		public void run() {
			Log.i("gpsTrace", "checkGpsInterval BDLocation restartGpsRunnable");
			BDLocation.getInstance().restart();
		}
	};
	/**
	 * Switches the location mode when BDLocation keeps returning the same position while reporting
	 * a positive speed. Any differing fix, zero speed or switch already in progress resets the
	 * reference fix and the clock. Example: identical fixes with speed 2.0 at 0 s, 30 s and 61 s
	 * trigger switchMode on the third, since 61 000 ms exceeds BDLOCATION_RESTARTDELAY.
	 */
	public static void bDRestartMechanism(com.baidu.location.BDLocation bdlocation) {
		boolean isSame = GpsTools.isSameBDlocationIgnoreTime(preLocation, bdlocation);
		
		Log.i("gpsTrace", "baidu location isSameBDlocationIgnoreTime = " + isSame+" , isChanging ="+isChanging);
		if(isSame && bdlocation.getSpeed()>0 && !isChanging){
		
			long current = System.currentTimeMillis();
			long period = current - preTime;
			
			if(period > BDLOCATION_RESTARTDELAY){
				isChanging = true;
				Log.i("gpsTrace", "baidu location bDRestartMechanism restart isChanging ="+isChanging);
				switchMode();
				preTime = System.currentTimeMillis();
				
			}
			
			
		}else{
			preTime=System.currentTimeMillis();
			preLocation = bdlocation;
		}
	}
	// switches to mode 3 and back to mode 1 after one minute
	private static void switchMode() {
		// The work passes from WifiGpsControlHandlerThread to the main-thread handler, so both
		// mode switches run on the main thread. isChanging stays true for the full minute in
		// between.
		WifiGpsControlHandlerThread.post(new Runnable() {
			
			@Override
			public void run() {
				SipUAApp.getMainThreadHandler().post(new Runnable() {
					
					@Override
					public void run() {
						BDLocation.getInstance().getLocationModeControler().switchMode(3, null);
						
						SipUAApp.getMainThreadHandler().postDelayed(new Runnable() {
							
							@Override
							public void run() {
								BDLocation.getInstance().getLocationModeControler().switchMode(1, null);	
								isChanging = false;
								
								LogUtil.makeLog("gpsTrace", "MyLocationManager#switchMode OnLocationModeChangedCallback + isChanging ="+isChanging);
								
							}
						}, 60*1000);
					}
				});
			}
		});
	}
	/**
	 * Reference fix for gpsEnergySave. It is cleared after a long unchanged stretch, so the next
	 * fix starts a new measurement.
	 */
	private com.baidu.location.BDLocation preBDLocation;
	private boolean isGpsEnergySaveClosed = false;
	/**
	 * Tracks how long the same network-type fix repeats while satellite reception is poor; a new
	 * position or a non-network fix becomes the reference. The reference is cleared when all of
	 * these hold: the same network fix repeats, the satellite state is 1 or 2, more than
	 * GPSTIMTOUT (10 min) has passed since the reference's time, and the state matches the
	 * previous call. A state change instead makes the current fix the new reference.
	 */
	public void gpsEnergySave(com.baidu.location.BDLocation mBdlocation){
		boolean isSame = GpsTools.isSameBDlocationIgnoreTime(preBDLocation, mBdlocation);
		Log.i("gpsTrace", "baidu location gpsEnergySave isSame = " + isSame+",satellitestate ="+satellitestate);
		
		if(!isSame || mBdlocation.getLocType()!=com.baidu.location.BDLocation.TypeNetWorkLocation){
			
			if(!SystemService.isGpsEnabled() && isGpsEnergySaveClosed){
				Log.i("gpsTrace", "baidu location gpsEnergySave post(delayOpenGpsRunnable)");
			}
			
			preBDLocation = mBdlocation;
			
		}else {
			long previousTimeMillis=0;
			
			// If the time string cannot be parsed, previousTimeMillis stays 0, so the elapsed time
			// far exceeds GPSTIMTOUT.
			try {
				previousTimeMillis = dateFormat.parse(preBDLocation.getTime()).getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			// 1: no satellite
			if(MyLocationManager.satellitestate==1){
				
				if(System.currentTimeMillis() - previousTimeMillis > GPSTIMTOUT){
					
					if(satellitestate==preState){
						Log.i("gpsTrace", "baidu location gpsEnergySave post(closeGpsdelayOpenRunnable)");
						preBDLocation = null;
					}
					
				}
			// 2: satellites without signal
			}else if(MyLocationManager.satellitestate==2){
				if(System.currentTimeMillis() - previousTimeMillis > GPSTIMTOUT){
					if(satellitestate==preState){
					Log.i("gpsTrace", "baidu location gpsEnergySave post(closeGpsdelayOpenRunnable)");
					preBDLocation = null;
					}
				}
			}
			if(MyLocationManager.satellitestate!=preState){
				preBDLocation = mBdlocation;
				
			}
			
			
		}
		// Kept for the next call, so a state must be seen twice in a row before the reference is
		// dropped.
		preState = MyLocationManager.satellitestate;
	}
	private long GPSTIMTOUT = 10 *60*1000;
	/**
	 * -1 matches no satellite state, so on the first pass through the repeat branch the current
	 * state counts as changed.
	 */
	private int preState = -1;
	
	/**
	 * Clears isGpsEnergySaveClosed when run.
	 */
	private Runnable delayOpenGpsRunnable = new Runnable() {
		
		@Override
		public void run() {
			Log.i("gpsTrace", "baidu location gpsEnergySave delayOpenGpsRunnable");
			isGpsEnergySaveClosed = false;
			
		}
	};

	private final long ENABLE_GPS_DELAY = 2 * 60 * 1000;

	private final long GPS_STATUS_LISTENING_RESTART_DELAY = 60 * 60 * 1000;
	
	/**
	 * Posts to the main-thread handler, so the mode controller restarts on the main thread
	 * whichever thread runs this.
	 */
	public Runnable  enableGpsAndRestartBDLocationRunnable = new Runnable() {

		@Override
		public void run() {

			LogUtil.makeLog(TAG, "MyLocationManager.enableGpsAndRestartBDLocationRunnable.run()");
			
			SipUAApp.getMainThreadHandler().post(new Runnable() {
				
				@Override
				public void run() {
					LogUtil.makeLog(TAG, "MyLocationManager.enableGpsAndRestartBDLocationRunnable.run() BDLocation.getInstance().getLocationModeControler().restart()");
					BDLocation.getInstance().getLocationModeControler().restart();
				}
			});
		}
	};
	
	/**
	 * Set by onHeartBeatTimeout and consumed by checkLastHeartBeatTimeout.
	 */
	private boolean lastHeartBeatTimeouted;

	
	public void onHeartBeatTimeout(int count) {
		
		LogUtil.makeLog(TAG, "MyLocationManager.onHeartBeatTimeout(" + count + ")");

	
		lastHeartBeatTimeouted = true;

		
	}
	
	/**
	 * After a heartbeat timeout, gives each tracked record one more attempt by lowering its send
	 * count by one, never below zero. Example: a record at 3 drops to 2, and onPrepareToSend
	 * allows it again. The flag is cleared first, so one timeout grants one extra attempt however
	 * many checks follow.
	 */
	public synchronized void checkLastHeartBeatTimeout() {
		
		LogUtil.makeLog(TAG, "MyLocationManager.checkLastHeartBeatTimeout() lastHeartBeatTimeouted is " + lastHeartBeatTimeouted);

		if (lastHeartBeatTimeouted) {
			
			lastHeartBeatTimeouted = false;
			
			Iterator<Map.Entry<String, MyLocation>> iterator=mMyLocationMap.entrySet().iterator();
			
			while(iterator.hasNext()){
				Map.Entry<String, MyLocation> entry=iterator.next();
				
				MyLocation myLocation = entry.getValue();
				
				int sendCount = myLocation.getSendCount();

				if (sendCount > 0) {
					sendCount--;
					myLocation.setSendCount(sendCount);

				}


			}
			
			
		}

		
	}

	/**
	 * Strict bound: accuracy below 100 passes, so exactly 100 fails.
	 */
	private boolean checkLocationAccuracy(float accuracy) {

		Boolean ret = false;
		if (accuracy < 100) {
			ret = true;
		}

		return ret;
	}

	/**
	 * Obtained once in the constructor and shared with the status listener, which reads satellite
	 * status from it.
	 */
	final LocationManager mLocationManager;

	final MyGpsStatusListener mMyGpsStatusListener;

	/**
	 * Send state for one GpsInfo. This class only ever sets mSended and mSendSuccess from false to
	 * true. The count rises with each onSended and falls only through checkLastHeartBeatTimeout.
	 */
	public class MyLocation {
		GpsInfo mGpsInfo;
		int mSendCount = 0;
		Boolean mSended = false;
		Boolean mSendSuccess = false;

		public MyLocation(GpsInfo GpsInfo) {
			this.mGpsInfo = GpsInfo;
		}

		public int getSendCount() {
			return mSendCount;
		}

		public void setSendCount(int mSendCount) {
			this.mSendCount = mSendCount;
		}

		@Override
		public String toString() {
			return "MyLocation [mSendCount=" + mSendCount + ", mSended=" + mSended + ", mSendSuccess=" + mSendSuccess + ", mGpsInfo=" + (mGpsInfo != null ? mGpsInfo.toString() : "null") + "]";
		}

	}
}
