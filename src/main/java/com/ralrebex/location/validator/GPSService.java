/*
 * Tracks the device position from both the GPS and network providers, checks each fix with a new
 * GPSDataValidator, and hands accepted fixes to GpsTools while also storing them in shared
 * preferences. The NMEA and GPS status listeners keep the shared inUse, hdop and vdop fields
 * current, and the two location listeners read them when validating. Handler timers restart
 * network updates after GPS quality or validity has stayed bad for five minutes, and re-save the
 * last saved fix every minute. startService restores a recent stored fix, may enter an ignore mode
 * that holds back valid GPS fixes, and registers the listeners; stopService removes them.
 */
package com.ralrebex.location.validator;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.GpsStatus.Listener;
import android.location.GpsStatus.NmeaListener;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.ralrebex.location.GpsTools;
import com.ralrebex.location.MyLocationManager;
import com.ralrebex.location.validator.GPSReport.ErrorReason;
import com.ralrebex.sipua.SipUAApp;
import com.ralrebex.sipua.SystemService;
import com.ralrebex.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-instance state is shared by four listener objects and several Runnables; all of them change
 * the same fields, so the order in which GPS and network fixes arrive decides which fix becomes
 * lastValidLocation.
 */
public class GPSService {

	/**
	 * Five minutes of bad DOP or satellite readings, while network updates are stopped, before
	 * network updates are restarted.
	 */
	protected static final long GPS_GOOD_STATE_TIMEOUT = 5 * 60 * 1000;
	protected static final long GPS_VALID_LOCATION_TIMEOUT = 5 * 60 * 1000;// GPS_GOOD_STATE_TIMEOUT = GPS_VALID_LOCATION_TIMEOUT * N (N is positive integer)
	/**
	 * One minute: a gap at least this long between consecutive GPS fix times refills the ignore
	 * count, and three of these make the ignore-mode limit.
	 */
	protected static final long GPS_LOCATION_SHORT_TIMEOUT = 60 * 1000;
	protected static final long GPS_LOCATION_RESTART_DELAY = 2 * 60 * 1000;
	protected static final long GPS_LOCATION_LONG_TIMEOUT = 15 * 60 * 1000;// GPS_LOCATION_LONG_TIMEOUT = GPS_GOOD_STATE_TIMEOUT * h (h is positive integer)

	/**
	 * Period of the heartbeat that re-saves the last saved fix, and the delay armed after every
	 * save.
	 */
	protected static final long SAVE_LAST_VALID_LOCATION_DELAY = 1 * 60 * 1000;

	private static final String SERVICE_NAME = "GPS_SERVICE";
	public static final String LOG_TAG = "gpsValidatorTrace";

	/**
	 * Optional callbacks; each is null-checked before use, so leaving one unset just skips it.
	 */
	private LocationChanged locationChanged;
	private ValidLocationChanged validLocationChanged;
	private GPSStatusChanged statusChanged;
	private GPSProvider provider;

	/**
	 * Most recent network fix, valid or not; compared against GPS fixes in ignore mode.
	 */
	private Location lastNetworkLocation;
	/**
	 * Previous GPS fix, used for the one-minute gap check and by the network listener in ignore
	 * mode.
	 */
	private Location lastGpsLocation;
	private GpsStatus lastGpsStatus;
	/**
	 * Last fix accepted by validation or restored from preferences; it is the reference for every
	 * validation and is set even for GPS fixes that are then not saved.
	 */
	private Location lastValidLocation;
	/**
	 * The object last passed to saveLocation, re-saved by the heartbeat timer.
	 */
	private Location lastSavedLocation;

	private int minDistance = 5;// 两个点之间的最小距离，单位：米
	private String locationProvider = LocationManager.GPS_PROVIDER;

	/**
	 * Quality figures written by the GPS status and NMEA listeners and read when validating fixes;
	 * hdop and vdop are -1 after a sentence that could not be parsed.
	 */
	private int inUse;
	private double hdop;
	private double vdop;
	/**
	 * Tightens the satellite threshold (4 instead of 3), the DOP limits and the validator rules.
	 */
	private boolean strictCheck;
	/**
	 * Results of the latest validation per provider; networkLocationReport is also read by the GPS
	 * listener to see whether the network fix failed on accuracy.
	 */
	protected GPSReport networkLocationReport;
	protected GPSReport gpsLocationReport;

	private Context context;
	private LocationManager locationManager;
	/**
	 * True from a successful network request until stopNetworkLocation; while true the good-state
	 * timer is left alone, and the first GPS fix stops network updates unless ignore mode is on.
	 */
	private boolean mIsNetworkLocationRunning = false;
	

	/**
	 * Minimum gap in milliseconds between fix times for checkLocationTimeInterval to pass; zero
	 * until startGpsLocation sets it.
	 */
	private int minTnterval;

	/**
	 * Only fetches the LocationManager; no listener is registered until startService.
	 */
	public GPSService(Context context) {
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		this.context = context;
	}

	public void setOnLocationChanged(LocationChanged locationChanged) {
		this.locationChanged = locationChanged;
	}

	public void setOnValidLocationChanged(
			ValidLocationChanged validLocationChanged) {
		this.validLocationChanged = validLocationChanged;
	}

	public void setOnStatusChanged(GPSStatusChanged statusChanged) {
		this.statusChanged = statusChanged;
	}

	public void setProviderListener(GPSProvider provider) {
		this.provider = provider;
	}

	public void addNmeaListener(NmeaListener listener) throws Throwable {
		locationManager.addNmeaListener(listener);
	}

	public void removeNmeaListener(NmeaListener listener) throws Throwable {
		locationManager.removeNmeaListener(listener);
	}

	public void addGpsStatusListener(Listener listener) {
		locationManager.addGpsStatusListener(listener);
	}

	public void removeGpsStatusListener(Listener listener) {
		locationManager.removeGpsStatusListener(listener);
	}

	/**
	 * Returns null when no LocationManager was obtained.
	 */
	public GpsStatus getGPSStatus(GpsStatus status) {
		return locationManager != null ? locationManager.getGpsStatus(status)
				: null;
	}

	/**
	 * Counts satellites that both contributed to the fix and have an SNR above 1, so a used
	 * satellite with a weaker signal is not counted; an empty list gives 0.
	 */
	public int getInUseSatellite(List<GpsSatellite> list) {
		int count = 0;
		for (GpsSatellite satellite : list) {
			if (satellite.getSnr() > 1 && satellite.usedInFix()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Same SNR filter without the usedInFix test, so for the same list the result is never below
	 * getInUseSatellite.
	 */
	public int getInViewSatellite(List<GpsSatellite> list) {
		int count = 0;
		for (GpsSatellite satellite : list) {
			if (satellite.getSnr() > 1) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Copies the Iterable from GpsStatus into a list for the counters to walk; status must not be
	 * null.
	 */
	public List<GpsSatellite> getGpsSatellite(GpsStatus status) {
		List<GpsSatellite> list = new ArrayList<GpsSatellite>();
		for (GpsSatellite satellite : status.getSatellites()) {
			list.add(satellite);
		}
		return list;
	}

	@SuppressWarnings("unused")
	private boolean validateGPSData(Location lastValidLocation,
			Location gpsLocation, int inUse, double hdop, double vdop,
			boolean strictCheck, int minDistance) {
		GPSDataValidator validator = new GPSDataValidator(context);
		validator.setStrictCheck(strictCheck);
		validator.setMinimumDistance(minDistance);
		validator.setNumberOfSatellites(inUse);
		validator.setHDOP(hdop);
		validator.setVDOP(vdop);
		GPSReport report = validator.validateGPSData(gpsLocation,
				lastValidLocation);
		return report.isSuccess();
	}

	/**
	 * Builds a new validator per call with the current quality figures and picks the GPS or
	 * network rule set from the fix's provider string; any other provider yields null, which both
	 * listeners treat as invalid. lastValidLocation may be null on the first fix.
	 */
	private GPSReport validateLocationData(Location lastValidLocation,
			Location gpsLocation, int inUse, double hdop, double vdop,
			boolean strictCheck, int minDistance) {
		GPSDataValidator validator = new GPSDataValidator(context);
		validator.setStrictCheck(strictCheck);
		validator.setMinimumDistance(minDistance);
		validator.setNumberOfSatellites(inUse);
		validator.setHDOP(hdop);
		validator.setVDOP(vdop);
		if (gpsLocation.getProvider().equals("gps")) {
			return validator.validateGPSData(gpsLocation, lastValidLocation);
		} else if (gpsLocation.getProvider().equals("network")) {
			return validator.validateNetworkData(gpsLocation, lastValidLocation);
		} else {
			return null;
		}
	}

	/**
	 * Read at validation time, so a change applies to the next fix and the next NMEA or status
	 * event.
	 */
	public void setStrictCheck(boolean strictCheck) {
		this.strictCheck = strictCheck;
	}

	public void setMinDistance(int minDistance) {
		this.minDistance = minDistance;
	}

	public void startService() {
		Log.i(LOG_TAG, "[GPSService] startService enter");
		LogUtil.makeLog("testgps", "GPSService.startService()");

		// Must run before startGpsIgnore, because ignore mode is entered only when no recent fix
		// was restored.
		initLastValidLocation();
		startGpsIgnore();
		
		// Fetched again only when the constructor could not obtain it.
		if (locationManager == null) {
			locationManager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
		}
		startNetworkLocation();
		startGpsLocation();// 先开启网络位置，再开启GPS位置。

		// Announces the started state after both requests, even if either one threw and was only
		// logged.
		MyLocationManager.getDefault().updateState(
				MyLocationManager.ACTION_LOCATE_STATE_CHANGED,
				MyLocationManager.STATE_LOCATE_STARTED);
	}

	/**
	 * Removes both location updates and the NMEA and status listeners, then cancels the timers so
	 * a pending timer cannot restart network updates after stopping.
	 */
	public void stopService() {
		LogUtil.makeLog("testgps", "GPSService.startService()");

		stopNetworkLocation();
		stopGpsLocation();
		MyLocationManager.getDefault().updateState(
				MyLocationManager.ACTION_LOCATE_STATE_CHANGED,
				MyLocationManager.STATE_LOCATE_STOPPED);
		cancelTimers();
	}

	/**
	 * A delay of 0 makes each reset method cancel without re-arming.
	 */
	private void cancelTimers() {
		resetGpsValidLocationTimeoutTimer(0);
		resetGpsGoodstateTimeoutTimer(0);
		resetSaveLastLocationTimer(0);
	}

	/**
	 * Requests GPS fixes every 5 s or 1 m. A failed request is only logged; the NMEA and status
	 * listeners are still added.
	 */
	private void startGpsLocation() {
		LogUtil.makeLog("testgps", "GPSService.startGpsLocation() isGpsEnabled "
				+ SystemService.isGpsEnabled());

		GpsTools.GetLocationTimeValByModel();
		long gpsminTime = 5000;
		float gpsminDistance = 1.0f;

		LogUtil.makeLog("testgps", "GPSService.startGpsLocation()"
				+ " gps minTime=" + gpsminTime + ",minDistance= "
				+ gpsminDistance);

		// Refills the ignore count, so the next eight valid GPS fixes are not saved.
		resetNeedIgnoreCount();

		try {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					gpsminTime, gpsminDistance, gpsLocationListener);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.makeLog("testgps", "startGpsLocation() Exception "
					+ e.getMessage());
		}

		locationManager.addNmeaListener(nmeaListener);
		locationManager.addGpsStatusListener(gpsStatusListener);
		
		// Cancels any pending heartbeat; the next save re-arms it.
		resetSaveLastLocationTimer(0);
		
		// Example: a model value of 10 gives (10-4)*1000 = 6000 ms; a value of 5 or less gives
		// 3000 ms.
		int base = GpsTools.GetLocationTimeValByModel();
		
		if(base>5){
			minTnterval = (base-4) *1000;
		}else{
			minTnterval = 3000;
		}

	}

	private void startNetworkLocation() {
		// The model-dependent value is used as seconds here.
		long networkminTime = GpsTools.GetLocationTimeValByModel() * 1000;
		float networkminDistance = 1.0f;

		LogUtil.makeLog("testgps", "GPSService.startNetworkLocation()"
				+ " network minTime=" + networkminTime + ",minDistance= "
				+ networkminDistance);

		try {
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, networkminTime,
					networkminDistance, networkLocationListener);
			// Set only if the request did not throw.
			mIsNetworkLocationRunning  = true;
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.makeLog("testgps", "GPSService.startNetworkLocation()"
					+ " Exception " + e.getMessage());
		}

		resetSaveLastLocationTimer(0);
	}

	private void stopGpsLocation() {
		LogUtil.makeLog("testgps", "GPSService.stopGpsLocation()");
		try {
			locationManager.removeUpdates(gpsLocationListener);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.makeLog("testgps", "stopGpsLocation()" + " Exception "
					+ e.getMessage());
		}
		locationManager.removeNmeaListener(nmeaListener);
		locationManager.removeGpsStatusListener(gpsStatusListener);
	}

	private void stopNetworkLocation() {
		LogUtil.makeLog("testgps", "GPSService.stopNetworkLocation()");
		try {
			locationManager.removeUpdates(networkLocationListener);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.makeLog("testgps", "GPSService.stopNetworkLocation()"
					+ " Exception " + e.getMessage());
		}finally{
			// Cleared in finally, so even a failed removal lets the NMEA and status listeners
			// drive the good-state timer again.
			mIsNetworkLocationRunning  = false;
		}
	}

	public void setLocationProvider(String provider) {
		this.locationProvider = provider;
	}
	
	long lastCheckedLocationTime;
	
	/**
	 * Throttles saves by fix time: the first non-null fix passes and becomes the reference, and a
	 * later fix passes only when it is at least minTnterval ms newer than the last passing one;
	 * only passing fixes move the reference. Example with 6000 ms: fixes at t, t+4000 and t+7000
	 * pass, fail, pass. GPS and network fixes share this reference.
	 */
	protected boolean checkLocationTimeInterval(Location location) {
		if(location == null){
			LogUtil.makeLog("testgps", "GPSService.checkLocationTimeInterval() "
					+ "currentlocation is null return " + false);
			return false;
		}
		
		boolean result = true;		
		if(lastCheckedLocationTime == 0){
			lastCheckedLocationTime = location.getTime();
			result = true;
			LogUtil.makeLog("testgps", "GPSService.checkLocationTimeInterval() "
					+ "lastLocationTime == 0 return " + result);
		}else{
			long interval = location.getTime() - lastCheckedLocationTime;
			if(interval >= minTnterval){
				lastCheckedLocationTime = location.getTime();
				result = true;
			}else{
				result = false;
			}			
			LogUtil.makeLog("testgps", "GPSService.checkLocationTimeInterval() "
					+ "interval=" + interval 
					+ ", minTnterval=" + minTnterval 
					+ " return " + result);
		}
		return result;
	}

	/**
	 * Handles each GPS fix: validates it, drives the valid-location timer, and saves it only once
	 * the ignore count is used up, outside ignore mode, and past the time throttle.
	 */
	LocationListener gpsLocationListener = new LocationListener() {
		
		// Starts true so an invalid first fix arms the five-minute timer.
		private boolean lastIsValid = true;
		private int heartBeatTimeoutCount;

		public void onLocationChanged(Location location) {
			Log.i(LOG_TAG, "[GPSService] gpsLocationListener on location changed enter");
			
			if (location == null || !location.getProvider().equals("gps")) {
				return;
			}
			
			// The first GPS fix ends network updates, except while ignore mode still needs network
			// fixes.
			if(mIsNetworkLocationRunning && !mNeedIgnoreAllValidGpsLocations){
				stopNetworkLocation();
			}
			if (locationChanged != null) {
				locationChanged.onLocationChanged(location);
			}
			Log.i(LOG_TAG, "[GPSService] gpsLocationListener new location = " + location);
			Log.i(LOG_TAG, "[GPSService] gpsLocationListener last valid location = " + lastValidLocation);
			Log.i(LOG_TAG, "[GPSService] gpsLocationListener validate gps data params ( inUse = "
							+ inUse + " , hdop = " + hdop + " , vdop = " + vdop
							+ " , strictCheck = " + strictCheck
							+ " , minDistance = " + minDistance + ")");
			// Refills the ignore count when it is used up and this fix is at least one minute
			// after the previous GPS fix; for example, a previous fix at 0 s and this one at 90 s
			// give a 90 s gap, which refills it.
			if(sNeedIgnoreCount == 0){
				if(lastGpsLocation != null){
					long interval = (location.getTime() - lastGpsLocation.getTime()) ;
					if(interval >= GPS_LOCATION_SHORT_TIMEOUT){
						resetNeedIgnoreCount();
					}
				}				
			}
			gpsLocationReport = validateLocationData(lastValidLocation, location, inUse, hdop,
					vdop, strictCheck, minDistance);
			boolean isValid = false;
			if(gpsLocationReport != null && gpsLocationReport.isSuccess()){
				isValid = true;				
			}
			
			Log.i(LOG_TAG, "[GPSService] gpsLocationListener validate result = " + isValid);
			
			LogUtil.makeLog("testgps", "gpsLocationListener.onLocationChanged() "
					+ "sNeedIgnoreCount=" + sNeedIgnoreCount
					+ ", valid is " + isValid);
			
			// The timer is armed only on a valid-to-invalid change, so a run of invalid fixes
			// keeps the first deadline, and any valid fix cancels it; when it fires, network
			// updates restart.
			if(isValid == true){
				resetGpsValidLocationTimeoutTimer(0);
			}else{
				if(lastIsValid == true){
					resetGpsValidLocationTimeoutTimer(GPS_VALID_LOCATION_TIMEOUT);
				}
			}
			if (isValid) {
	            // Becomes the validation reference even when this fix is not saved below.
	            lastValidLocation = location;
				
				// Each of the first eight valid fixes after a refill is dropped here.
				if(sNeedIgnoreCount > 0){
					sNeedIgnoreCount--;
				}else if(mNeedIgnoreAllValidGpsLocations){
					LogUtil.makeLog("testgps", "GPSService.gpsLocationListener."
							+ "new LocationListener() {...}.onLocationChanged(Location location)"
							+ " mNeedIgnoreAllValidGpsLocations = "
							+ mNeedIgnoreAllValidGpsLocations);
					// GPS fix far away from an inaccurate network fix: stop ignoring and keep the network fix
					if(networkLocationReport!= null && 
							networkLocationReport.getErrorReason() == ErrorReason.ACCURACY){
						if(checkGpsLocationFarFromNetworkLocation(location, lastNetworkLocation)){
							stopGpsIgnore();
							lastValidLocation = lastNetworkLocation;
							saveLocation(lastValidLocation);
							saveLastValidLocation(lastValidLocation);
							resetSaveLastLocationTimer(SAVE_LAST_VALID_LOCATION_DELAY);
							return;
						}
					}
				}else{
		            if (checkLocationTimeInterval(location)) {
						saveLocation(location);
						saveLastValidLocation(location);
						resetSaveLastLocationTimer(SAVE_LAST_VALID_LOCATION_DELAY);
					}
				}
			}
			// Recorded for both valid and invalid fixes.
			lastGpsLocation = location;
			lastIsValid = isValid;
		}

		// Status, enable and disable events are passed unchanged to the optional callbacks.
		public void onStatusChanged(String provider, int status, Bundle extras) {
			if (statusChanged != null) {
				statusChanged.onStatusChanged(provider, status, extras);
			}
		}

		public void onProviderEnabled(String provider) {
			Log.i(LOG_TAG, "[GPSService] on provider enabled = " + provider);
			if (GPSService.this.provider != null) {
				GPSService.this.provider.onProviderEnabled(provider);
			}
		}

		public void onProviderDisabled(String provider) {
			Log.i(LOG_TAG, "[GPSService] on provider disabled = " + provider);
			if (GPSService.this.provider != null) {
				GPSService.this.provider.onProviderDisabled(provider);
			}
		}
	};//end of gpsLocationListener

	/**
	 * Handles each network fix; a valid one becomes the reference and, past the time throttle, is
	 * saved and ends ignore mode.
	 */
	LocationListener networkLocationListener = new LocationListener() {

		public void onLocationChanged(Location location) {
			Log.i(LOG_TAG, "[GPSService] networkLocationListener on location changed enter");
			if (location == null || !location.getProvider().equals("network")) {
				return;
			}
			if (locationChanged != null) {
				locationChanged.onLocationChanged(location);
			}
			Log.i(LOG_TAG, "[GPSService] networkLocationListener new location = " + location);
			Log.i(LOG_TAG, "[GPSService] networkLocationListener last valid location = " + lastValidLocation);
			Log.i(LOG_TAG, "[GPSService] networkLocationListener validate gps data params ( inUse = "
							+ inUse + " , hdop = " + hdop + " , vdop = " + vdop
							+ " , strictCheck = " + strictCheck
							+ " , minDistance = " + minDistance + ")");
			
			networkLocationReport = validateLocationData(lastValidLocation, location, inUse, hdop,
					vdop, strictCheck, minDistance);
			boolean isValid = false;
			if(networkLocationReport != null && networkLocationReport.isSuccess()){
				isValid = true;				
			}
						
			Log.i(LOG_TAG, "[GPSService] networkLocationListener validate result = " + isValid);
			
			if (isValid) {

				lastValidLocation = location;

				if(checkLocationTimeInterval(lastValidLocation)){
					saveLocation(lastValidLocation);
					saveLastValidLocation(lastValidLocation);
					// Ignore mode ends only when the network fix is actually saved, not when it is
					// merely valid.
					if(mNeedIgnoreAllValidGpsLocations){
						stopGpsIgnore();
					}
					resetSaveLastLocationTimer(SAVE_LAST_VALID_LOCATION_DELAY);
				}
							
			} else {
				// An invalid network fix is still accepted in ignore mode when it failed on
				// accuracy and lies at least 10 km from the last GPS fix.
				if(mNeedIgnoreAllValidGpsLocations
						&& lastGpsLocation != null 
						&& networkLocationReport!= null 
						&& networkLocationReport.getErrorReason() == ErrorReason.ACCURACY){
					if(checkGpsLocationFarFromNetworkLocation(lastGpsLocation, location)){
						stopGpsIgnore();
						lastValidLocation = location;
			            saveLocation(lastValidLocation);
						saveLastValidLocation(lastValidLocation);
						resetSaveLastLocationTimer(SAVE_LAST_VALID_LOCATION_DELAY);
					}
				}
			}
			// Stored even when invalid, for the GPS listener's distance check.
			lastNetworkLocation = location;

		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			if (statusChanged != null) {
				statusChanged.onStatusChanged(provider, status, extras);
			}
		}

		public void onProviderEnabled(String provider) {
			Log.i(LOG_TAG, "[GPSService] on provider enabled = " + provider);
			if (GPSService.this.provider != null) {
				GPSService.this.provider.onProviderEnabled(provider);
			}
		}

		public void onProviderDisabled(String provider) {
			Log.i(LOG_TAG, "[GPSService] on provider disabled = " + provider);
			if (GPSService.this.provider != null) {
				GPSService.this.provider.onProviderDisabled(provider);
			}
		}
	};//end of networkLocationListener

	/**
	 * Reads HDOP and VDOP from GSA sentences and drives the good-state timer.
	 */
	private GpsStatus.NmeaListener nmeaListener = new NmeaListener() {
		boolean lastIsValid = true;
		@Override
		public void onNmeaReceived(long timestamp, String nmea) {
			if (nmea != null && nmea.startsWith("$GPGSA")) {
				// Splits on comma, '|' or '*'; in a GSA sentence fields 16 and 17 are HDOP and
				// VDOP, just before the checksum.
				String[] data = nmea.split("[,|\\*]");
				try {
					hdop = Double.valueOf(data[16]);
					vdop = Double.valueOf(data[17]);
					Log.i("ListenerTrace", "[Listener] nmea receive data = "
							+ nmea);
				} catch (Exception e) {
					// An empty or missing field lands here; -1 fails checkDopValueValid, so the
					// reading counts as bad.
					hdop = -1;
					vdop = -1;
				}
				boolean isValid;
				// Example, normal mode: hdop 4.0 and vdop 4.5 are each under 5 but sum to 8.5, so
				// the reading is bad; strict mode needs both under 3.
				if (strictCheck) {
					isValid = checkDopValueValid(hdop)
							&& checkDopValueValid(vdop) && hdop < 3 && vdop < 3;
				} else {
					isValid = checkDopValueValid(hdop)
							&& checkDopValueValid(vdop) && hdop < 5 && vdop < 5
							&& (hdop + vdop) < 8;
				}
				// Only while network updates are stopped. The timer is armed on a good-to-bad
				// change and cancelled on any good reading; the satellite listener uses the same
				// timer, so a good reading from either cancels it.
				if(mIsNetworkLocationRunning == false){
					if(isValid == true){
						resetGpsGoodstateTimeoutTimer(0);
					}else{
						if(lastIsValid == true){
							resetGpsGoodstateTimeoutTimer(GPS_GOOD_STATE_TIMEOUT);
						}
					}
				}				
				lastIsValid = isValid;
				Log.i("ListenerTrace", "[NmeaListener]" + " hdop = " + hdop
						+ " , vdop = " + vdop + " isValid is " + isValid);
			}

		}
	};

	/**
	 * Recounts used satellites on every status event and stores the count in inUse for validation.
	 */
	GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
		boolean lastIsValid = true;
		@Override
		public void onGpsStatusChanged(int event) {
			Log.i("ListenerTrace", "[GPSService] on gps status changed event = "
							+ event);
			if (locationManager != null) {
				lastGpsStatus = locationManager.getGpsStatus(null);
				inUse = getInUseSatellite(getGpsSatellite(lastGpsStatus));
				// Example: 3 satellites in use is good in normal mode but bad in strict mode.
				int limit = strictCheck ? 4 : 3;
				
				boolean isValid = inUse >= limit;
				if(mIsNetworkLocationRunning == false){
					if(isValid == true){
						resetGpsGoodstateTimeoutTimer(0);
					}else{
						if(lastIsValid == true){
							resetGpsGoodstateTimeoutTimer(GPS_GOOD_STATE_TIMEOUT);
						}
					}
				}
				lastIsValid = isValid;
				Log.i("ListenerTrace", "[GPSService] in use statellite = "
						+ inUse + " isValid is " + isValid);
			}
		}
	};
	
	private Runnable gpsShortTimoutRa = new Runnable() {

		@Override
		public void run() {
			LogUtil.makeLog("testgps", "GPSService.gpsShortTimoutRa.run() "
					+ "startNetworkLocation()");
			startNetworkLocation();
		}
	};

	private Runnable startGpsLocationRa= new Runnable() {
		@Override
		public void run() {
			LogUtil.makeLog("testgps", "GPSService.startGpsLocationRa.run() "
					+ "startGpsLocation()");
			startGpsLocation();
			resetGpsGoodstateTimeoutTimer(GPS_GOOD_STATE_TIMEOUT);
		}
	};
	
	private Runnable startNetworkLocationRa = new Runnable() {
		@Override
		public void run() {
			LogUtil.makeLog("testgps", "GPSService.startNetworkLocationRa.run() "
					+ "startNetworkLocation()");
			startNetworkLocation();
		}
	};
	
	/**
	 * A separate Runnable instance, so that removeCallbacks on the good-state timer does not
	 * cancel a pending valid-location restart, which posts startNetworkLocationRa itself.
	 */
	private Runnable startNetworkLocationGoodstateRa = new Runnable() {
		@Override
		public void run() {
			startNetworkLocationRa.run();
		}
	};
	
	/**
	 * Heartbeat: re-saves the last saved fix, which stamps it with the current time again, and
	 * re-arms itself every minute until cancelled; it does nothing and stops if nothing has been
	 * saved yet.
	 */
	private Runnable saveLastSavedLocationRa = new Runnable() {
		
		@Override
		public void run() {
			LogUtil.makeLog("testgps", "GPSService.saveLastSavedLocationRa.run() "
					+ "saveLocation() lastSavedLocation " + lastSavedLocation);
			if(lastSavedLocation == null){
				return;
			}
			saveLocation(lastSavedLocation);
			resetSaveLastLocationTimer(SAVE_LAST_VALID_LOCATION_DELAY);
		}
	};
	
	
	/**
	 * While true, valid GPS fixes are not saved and the first GPS fix does not stop network
	 * updates.
	 */
	private boolean mNeedIgnoreAllValidGpsLocations = false;
	private final long STOP_GPS_IGNORE_DELAY = GPS_LOCATION_SHORT_TIMEOUT * 3; 
	private final long LAST_VALID_LOCATION_PERIOD_OF_VALIDITY = 10 * 60 * 1000;
	/**
	 * Static, so every instance shares one count; it is the number of valid GPS fixes dropped
	 * after each refill.
	 */
	public static int sNeedIgnoreCount = 8;
	/**
	 * Exit from ignore mode three minutes after startGpsIgnore armed it, if nothing ended it
	 * sooner.
	 */
	private Runnable stopGpsIgnoreRa = new Runnable() {
		
		@Override
		public void run() {
			if(mNeedIgnoreAllValidGpsLocations){
				LogUtil.makeLog("testgps", "GPSService.stopGpsIgnoreRa.run() "
						+ "mNeedIgnoreAllValidGpsLocations is true,stopGpsIgnore()");
				stopGpsIgnore();
			}else{
				LogUtil.makeLog("testgps", "GPSService.stopGpsIgnoreRa.run() "
						+ "mNeedIgnoreAllValidGpsLocations is false,ignore");
			}
			
		}
	};
	/**
	 * In metres, compared with Location.distanceTo.
	 */
	private int GPS_LOCATION_FAR_FROM_NETWORK_LOCAITON_DISTANCE = 10000;
	
	@Deprecated
	protected void resetGpsShortTimeoutTimer(long delay) {
		LogUtil.makeLog("testgps", "GPSService.resetGpsShortTimoutTimer(" + delay + ")");
		SipUAApp.getMainThreadHandler().removeCallbacks(gpsShortTimoutRa);
		if (delay > 0) {
			SipUAApp.getMainThreadHandler().postDelayed(gpsShortTimoutRa, delay);
		}
	}
	
	/**
	 * Each reset method first removes its Runnable from the handler, so at most one is pending; a
	 * positive delay posts it again, and zero or less only cancels.
	 */
	protected void resetGpsGoodstateTimeoutTimer(long delay) {
		LogUtil.makeLog("testgps", "GPSService.resetGpsGoodstateTimeoutTimer(" + delay + ")");
		SipUAApp.getMainThreadHandler().removeCallbacks(startNetworkLocationGoodstateRa);
		if (delay > 0) {
			SipUAApp.getMainThreadHandler().postDelayed(startNetworkLocationGoodstateRa, delay);
		}
	}
	
	/**
	 * Posts startNetworkLocationRa directly; cancelling this timer leaves the good-state timer
	 * untouched.
	 */
	protected void resetGpsValidLocationTimeoutTimer(long delay) {
		LogUtil.makeLog("testgps", "GPSService.resetGpsValidLocationTimeoutTimer(" + delay + ")");
		SipUAApp.getMainThreadHandler().removeCallbacks(startNetworkLocationRa);
		if (delay > 0) {
			SipUAApp.getMainThreadHandler().postDelayed(startNetworkLocationRa, delay);
		}
	}

	protected void resetSaveLastLocationTimer(long delay) {
		LogUtil.makeLog("testgps", "GPSService.resetSaveLastLocationTimer(" + delay + ")");
		SipUAApp.getMainThreadHandler().removeCallbacks(saveLastSavedLocationRa);
		if (delay > 0) {
			SipUAApp.getMainThreadHandler().postDelayed(saveLastSavedLocationRa, delay);
		}
	}
	
	/**
	 * Hands GpsTools the fix stamped with the current wall-clock time, then restores the fix's own
	 * time, so later throttle checks still see the original fix time.
	 */
	protected void saveLocation(Location location) {
		long timeToSave = System.currentTimeMillis();
		long timeToUse = location.getTime();
		Log.i(LOG_TAG,"GPSService.saveLocation() use new time to save : "
				+ timeToUse +" --> "
				+ timeToSave +" "
				+(timeToSave - timeToUse));
		location.setTime(timeToSave);
		GpsTools.onLocationChanged(location);
		location.setTime(timeToUse);
		
		// The same object is kept for the heartbeat re-save.
		lastSavedLocation = location;
	}
		
	protected void resetNeedIgnoreCount() {		
		sNeedIgnoreCount = 8;
		LogUtil.makeLog("testgps", "GPSService.resetNeedIgnoreCount()"
				+ " sNeedIgnoreCount " + sNeedIgnoreCount);
	}
	
	/**
	 * Stores a 7-field comma string: provider, latitude, longitude, save time (wall clock, not the
	 * fix time), speed, altitude, accuracy; getLastValidLocation expects exactly this order and
	 * count.
	 */
	protected void saveLastValidLocation(Location location) {		
		String provider = location.getProvider();
		String latitude = "," + location.getLatitude();
		String longitude = "," + location.getLongitude();
		String time = "," + System.currentTimeMillis();
		String speed = "," + location.getSpeed();
		String altitude = "," + location.getAltitude();
		String accurancy = "," + location.getAccuracy();
		String locationValues = 
				provider 
				+ latitude 
				+ longitude 
				+ time 
				+ speed 
				+ altitude 
				+ accurancy;
		LogUtil.makeLog("testgps", "GPSService.saveLastValidLocation()"
				+ " locationValues=" + locationValues);
		saveLastValidLocationValues(locationValues);
	}
	
	/**
	 * Returns a Location in every case: an empty value or a field count other than 7 gives one
	 * with provider "unkown provider", and a parse error leaves the fields parsed before it set
	 * and the rest at defaults. Example: a five-field value is rejected by the count check.
	 */
	protected Location getLastValidLocation() {
		String locationValues = getLastValidLocationValues();
		LogUtil.makeLog("testgps", "GPSService.getLastValidLocation()"
				+ " locationValues=" + locationValues);
		Location location = new Location("unkown provider");
		
		if (TextUtils.isEmpty(locationValues)) {
			return location;
		}
		
		String[] values = locationValues.split(",");
		if(values.length != 7){
			return location;
		}
		
		try {
			location.setProvider(values[0]);
			location.setLatitude(Double.parseDouble(values[1]));
			location.setLongitude(Double.parseDouble(values[2]));
			location.setTime(Long.parseLong(values[3]));
			location.setSpeed(Float.parseFloat(values[4]));
			location.setAltitude(Double.parseDouble(values[5]));
			location.setAccuracy(Float.parseFloat(values[6]));
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			LogUtil.makeLog("testgps", "GPSService.getLastValidLocation()"
					+ " location=" + location);
		}
		
		return location;
	}
	
	protected void saveLastValidLocationValues(String locationValues) {
		SharedPreferences preferences = getSharedPreferences(context);
		Editor edit = preferences.edit();
		edit.putString("last_valid_location_values_string", locationValues);
		edit.commit();
	}
	
	protected String getLastValidLocationValues() {
		SharedPreferences preferences = getSharedPreferences(context);
		return preferences.getString("last_valid_location_values_string", "");
	}
	
	/**
	 * Used by both save and load, so both read and write the same private preferences file.
	 */
	private SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences("com.ralrebex.app",
				Activity.MODE_PRIVATE);
	}

	/**
	 * Restores the stored fix only if it parsed, has a real provider and was saved between 0 and
	 * 10 minutes ago; a save time in the future is rejected. Example: saved 4 minutes ago it
	 * becomes lastValidLocation, saved 12 minutes ago it is dropped.
	 */
	private void initLastValidLocation() {
		Location l = getLastValidLocation();
		if (l == null) {
			LogUtil.makeLog("testgps", "GPSService.initLastValidLocation() no lastValidLocation");
			return;
		} else if (l.getProvider().equals("unkown provider")) {
			LogUtil.makeLog("testgps", "GPSService.initLastValidLocation() lastValidLocation is unkown provider");
			return;
		} else if (System.currentTimeMillis() - l.getTime() < 0) {
			LogUtil.makeLog("testgps", "GPSService.initLastValidLocation() time "
					+ (System.currentTimeMillis() - l.getTime()) + "  < 0, location time error");
			return;
		} else if (System.currentTimeMillis() - l.getTime() >= LAST_VALID_LOCATION_PERIOD_OF_VALIDITY) {
			LogUtil.makeLog("testgps", "GPSService.initLastValidLocation() time "
					+ (System.currentTimeMillis() - l.getTime()) + " >= " + LAST_VALID_LOCATION_PERIOD_OF_VALIDITY + ", location out of period of validity ");
			return;
		}
		lastValidLocation = l;
		LogUtil.makeLog("testgps", "GPSService.initLastValidLocation() lastValidLocation = " + lastValidLocation);
	}

	/**
	 * Enters ignore mode only on supported models and only when no recent fix was restored, then
	 * arms a three-minute exit; if the mode is already active it returns without re-arming.
	 */
	private void startGpsIgnore() {
		
		if(mNeedIgnoreAllValidGpsLocations){
			LogUtil.makeLog("testgps", "GPSService.startGpsIgnore() is started, ignore");
			return;
		}
		
		if(!checkSupportGpsIgnore()){
		
			LogUtil.makeLog("testgps", "GPSService.startGpsIgnore() unSupportGpsIgnore, ignore");
			
			mNeedIgnoreAllValidGpsLocations = false;
		}else{
			if(lastValidLocation == null){
				LogUtil.makeLog("testgps", "GPSService.startGpsIgnore() no lastValidLocation, start");
				mNeedIgnoreAllValidGpsLocations = true;
	
			}
		}		
		
		if(mNeedIgnoreAllValidGpsLocations){
			LogUtil.makeLog("testgps", "GPSService.startGpsIgnore() resetStopGpsIgnoreTimer(" + STOP_GPS_IGNORE_DELAY + ")");
			resetStopGpsIgnoreTimer(STOP_GPS_IGNORE_DELAY);
		}
		
	}

	/**
	 * Only two hard-coded device models, compared without regard to case.
	 */
	private boolean checkSupportGpsIgnore() {
		if(Build.MODEL.equalsIgnoreCase("VT26W")){
			return true;
		}
		if(Build.MODEL.equalsIgnoreCase("Z106W")){
			return true;
		}
		return false;
	}

	/**
	 * Does not cancel the stop-ignore timer; when that fires later it finds the flag false and
	 * only logs.
	 */
	private void stopGpsIgnore() {
		LogUtil.makeLog("testgps", "GPSService.stopGpsIgnore()"
				+ " mNeedIgnoreAllValidGpsLocations " 
				+ mNeedIgnoreAllValidGpsLocations 
				+ " --> false");
		mNeedIgnoreAllValidGpsLocations = false;
	}
	
	protected void resetStopGpsIgnoreTimer(long delay) {
		LogUtil.makeLog("testgps", "GPSService.resetstopGpsIgnoreTimer(" + delay + ")");
		SipUAApp.getMainThreadHandler().removeCallbacks(stopGpsIgnoreRa);
		if (delay > 0) {
			SipUAApp.getMainThreadHandler().postDelayed(stopGpsIgnoreRa, delay);
		}
	}
	
	/**
	 * True only when both fixes exist and are at least 10000 m apart; a null on either side
	 * returns false.
	 */
	protected boolean checkGpsLocationFarFromNetworkLocation(Location gpsLocation, Location networkLocation){
		if(gpsLocation == null || networkLocation == null){
			LogUtil.makeLog("testgps", "GPSService.checkGpsLocationFarFromNetworkLocation(...) null location ignore "
					+ ", gpsLocation = " + gpsLocation
					+ ",networkLocation = " + networkLocation);	
			return false;
		}
		
		boolean result = false;
		float distance = gpsLocation.distanceTo(networkLocation);
		if(distance >= GPS_LOCATION_FAR_FROM_NETWORK_LOCAITON_DISTANCE){
			result = true;
		}else{
			result = false;
		}
		
		LogUtil.makeLog("testgps", "GPSService.checkGpsLocationFarFromNetworkLocation(...) "
				+ "distance = " + distance + ",return " + result);
		return result;
		
	}
	
	/**
	 * Range check only, inclusive at both ends; the NMEA listener adds the tighter thresholds.
	 */
	public static boolean checkDopValueValid(double dopValue) {
		return dopValue >= 0.5 && dopValue <= 99.9;
	}
}//end of GpsService
