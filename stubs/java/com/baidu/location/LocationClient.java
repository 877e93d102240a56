// Stands in for the Baidu location SDK's LocationClient: fed by Android's LocationManager (network
// and/or gps as the option's mode says), each fix is turned into a BDLocation on the main thread.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Each fix from Android's LocationManager becomes a BDLocation that every registered listener gets
 * on the main thread. Listeners hear only real fixes, whereas Baidu's client also calls
 * onReceiveLocation on failure, with an error locType such as 62, 63 or 167.
 */
public class LocationClient {

	private final LocationManager mLocationManager;
	private final List<BDAbstractLocationListener> mListeners = new ArrayList<BDAbstractLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();
	private boolean mStarted;

	private final LocationListener mLocationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			if (!mStarted) {
				return;
			}
			BDLocation bdLocation = toBDLocation(location);
			if (mOption.scanSpan < 1000) {
				stop();
			}
			for (BDAbstractLocationListener listener : new ArrayList<BDAbstractLocationListener>(mListeners)) {
				listener.onReceiveLocation(bdLocation);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public LocationClient(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public void registerLocationListener(BDAbstractLocationListener listener) {
		mListeners.add(listener);
	}

	public void start() {
		if (mStarted) {
			return;
		}
		mStarted = true;
		if (mOption.mode != LocationClientOption.LocationMode.Device_Sensors) {
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, mOption.scanSpan, 0, mLocationListener, Looper.getMainLooper());
		}
		if (mOption.mode != LocationClientOption.LocationMode.Battery_Saving) {
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, mOption.scanSpan, 0, mLocationListener, Looper.getMainLooper());
		}
	}

	public void stop() {
		mStarted = false;
		mLocationManager.removeUpdates(mLocationListener);
	}

	public void restart() {
		stop();
		start();
	}

	static BDLocation toBDLocation(Location location) {
		BDLocation bdLocation = new BDLocation();
		bdLocation.latitude = location.getLatitude();
		bdLocation.longitude = location.getLongitude();
		bdLocation.altitude = location.getAltitude();
		bdLocation.speed = location.getSpeed() * 3.6f;
		bdLocation.radius = location.getAccuracy();
		bdLocation.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(location.getTime()));
		if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
			bdLocation.locType = BDLocation.TypeGpsLocation;
		} else if (LocationManager.NETWORK_PROVIDER.equals(location.getProvider())) {
			bdLocation.locType = BDLocation.TypeNetWorkLocation;
		}
		return bdLocation;
	}
}
