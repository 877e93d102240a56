/*
 * Runs the Baidu location client as a singleton whose start, stop, restart and mode switches all
 * lock on the same instance. start builds a client for the chosen mode, registers the fix listener
 * and the platform GPS status listener, and tells MyLocationManager positioning has begun; stop
 * undoes each step in turn. Every fix is first handed to MyLocationManager for its own
 * bookkeeping, and only fixes that pass checkLocation are converted to an Android Location and
 * stored through GpsTools. LocationModeControler changes the mode of a running client without a
 * full stop and start.
 */
package com.ralrebex.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.ralrebex.sipua.SipUAApp;
import com.ralrebex.utils.LogUtil;

/**
 * Positioning through the Baidu client. Location modes: 1 high accuracy, 2 battery saving, 3 device
 * sensors. Each fix goes through MyLocationManager's checks; accepted ones are stored by GpsTools.
 */
public class BDLocation {

	private static final String TAG = "BDLocation";

	private static BDLocation sInstance;

	private LocationClient mLocationClient;
	private LocationManager mLocationManager;
	/**
	 * Last mode given to start or switchMode; LocationModeControler.restart reuses it.
	 */
	private int mLocationMode = 1;
	/**
	 * Guards stop and restart: until start has finished both do nothing, and the client and
	 * LocationManager fields may still be null.
	 */
	private boolean mStarted;

	/**
	 * Inner instance, so its methods lock on this BDLocation as start and stop do.
	 */
	private final LocationModeControler mLocationModeControler = new LocationModeControler();

	public static synchronized BDLocation getInstance() {
		if (sInstance == null) {
			sInstance = new BDLocation();
		}
		return sInstance;
	}

	/**
	 * Called by the Baidu client for every fix; MyLocationManager sees each fix, rejected ones
	 * included, before checkLocation decides whether it is stored.
	 */
	private final BDAbstractLocationListener mListener = new BDAbstractLocationListener() {

		@Override
		public void onReceiveLocation(com.baidu.location.BDLocation location) {
			MyLocationManager manager = MyLocationManager.getDefault();
			manager.onLocationChanged(location);
			MyLocationManager.bDRestartMechanism(location);
			manager.gpsEnergySave(location);
			if (manager.checkLocation(location)) {
				GpsTools.onLocationChanged(toLocation(location));
			}
		}
	};

	public synchronized void start(int mode) {
		// A second start first stops the running client, so listeners and the mode check are never
		// registered twice.
		if (mStarted) {
			stop();
		}
		LogUtil.makeLog(TAG, "start(" + mode + ")");
		mLocationMode = mode;
		Context context = SipUAApp.getAppContext();
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mLocationClient = new LocationClient(context);
		mLocationClient.registerLocationListener(mListener);
		mLocationClient.setLocOption(getOption(mode));
		MyLocationManager manager = MyLocationManager.getDefault();
		// Done before the client starts, so no fix of the new client can arrive before the reset.
		manager.resetLastLocaiton();
		mLocationClient.start();
		try {
			// If the platform refuses the GPS status listener the error is only logged and
			// positioning goes on without status updates.
			mLocationManager.addGpsStatusListener(manager.mMyGpsStatusListener);
		} catch (UnsupportedOperationException e) {
			LogUtil.makeLog(TAG, "start() addGpsStatusListener " + e.getMessage());
		}
		manager.startCheckingLocationMode(TAG);
		// Set only after all registration succeeded; an exception earlier leaves it false, so stop
		// will not try to undo a half-done start.
		mStarted = true;
		manager.updateState(MyLocationManager.ACTION_LOCATE_STATE_CHANGED, MyLocationManager.STATE_LOCATE_STARTED);
	}

	public synchronized void stop() {
		if (!mStarted) {
			return;
		}
		LogUtil.makeLog(TAG, "stop()");
		mLocationClient.stop();
		MyLocationManager manager = MyLocationManager.getDefault();
		try {
			mLocationManager.removeGpsStatusListener(manager.mMyGpsStatusListener);
		} catch (UnsupportedOperationException e) {
			LogUtil.makeLog(TAG, "stop() removeGpsStatusListener " + e.getMessage());
		}
		manager.stopCheckingLocationMode(TAG);
		mStarted = false;
		manager.updateState(MyLocationManager.ACTION_LOCATE_STATE_CHANGED, MyLocationManager.STATE_LOCATE_STOPPED);
	}

	/**
	 * Keeps the client's current options; when stopped it only logs.
	 */
	public synchronized void restart() {
		LogUtil.makeLog(TAG, "restart() started " + mStarted);
		if (mStarted) {
			mLocationClient.restart();
		}
	}

	public LocationModeControler getLocationModeControler() {
		return mLocationModeControler;
	}

	/**
	 * Mode 2 gives battery saving, 3 device sensors, and any other value, 1 or 0 included, high
	 * accuracy.
	 */
	private static LocationClientOption getOption(int mode) {
		LocationClientOption option = new LocationClientOption();
		if (mode == 2) {
			option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
		} else if (mode == 3) {
			option.setLocationMode(LocationClientOption.LocationMode.Device_Sensors);
		} else {
			option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		}
		// The interval in seconds becomes milliseconds, e.g. 60 s gives a scan span of 60000.
		option.setScanSpan(GpsTools.GetLocationTimeValByModel() * 1000);
		option.setIsNeedAddress(true);
		return option;
	}

	private static Location toLocation(com.baidu.location.BDLocation bdLocation) {
		// Only a fix that Baidu marks as GPS gets the GPS provider; every other type is labelled
		// network.
		Location location = new Location(bdLocation.getLocType() == com.baidu.location.BDLocation.TypeGpsLocation ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER);
		location.setLongitude(bdLocation.getLongitude());
		location.setLatitude(bdLocation.getLatitude());
		location.setAltitude(bdLocation.getAltitude());
		location.setAccuracy(bdLocation.getRadius());
		// Converts km/h to m/s, e.g. 36 km/h becomes 10 m/s.
		location.setSpeed(bdLocation.getSpeed() / 3.6f);
		// The time is when the fix was received here, not a time taken from the Baidu fix.
		location.setTime(System.currentTimeMillis());
		Bundle address = new Bundle();
		// These keys are the ones GpsTools.onLocationChanged reads back into the preferences.
		address.putString("city", bdLocation.getCity());
		address.putString("district", bdLocation.getDistrict());
		address.putString("Street", bdLocation.getStreet());
		address.putString("StreetNumber", bdLocation.getStreetNumber());
		location.setExtras(address);
		return location;
	}

	public interface OnLocationModeChangedCallback {
		void onLocationModeChanged(int mode);
	}

	/**
	 * Switches the running client to another location mode, or restarts it in the current one.
	 */
	public class LocationModeControler {

		public void switchMode(int mode, OnLocationModeChangedCallback callback) {
			// Locks the outer instance so a switch cannot interleave with start or stop.
			synchronized (BDLocation.this) {
				LogUtil.makeLog(TAG, "switchMode(" + mode + ") started " + mStarted);
				mLocationMode = mode;
				// When stopped only mLocationMode changes and the client is not touched.
				if (mStarted) {
					mLocationClient.setLocOption(getOption(mode));
					mLocationClient.restart();
				}
			}
			// Called outside the lock, and even when the client was not running.
			if (callback != null) {
				callback.onLocationModeChanged(mode);
			}
		}

		/**
		 * Reapplies the current mode, which also rebuilds the options and so picks up a changed
		 * positioning interval.
		 */
		public void restart() {
			switchMode(mLocationMode, null);
		}
	}
}
