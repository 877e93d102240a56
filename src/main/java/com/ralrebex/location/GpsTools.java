package com.ralrebex.location;

import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.ralrebex.sipua.SipUAApp;
import com.ralrebex.utils.LogUtil;

import java.util.UUID;

public class GpsTools {

	private static final String TAG = "GpsTools";

	private static final double EARTH_RADIUS = 6371000;

	/**
	 * Stores the fix as a new gps_info row for MyHandlerThread to report, and as the app's last
	 * position (with the address parts that its extras give) in the default preferences.
	 */
	public static void onLocationChanged(Location location) {
		Bundle address = location.getExtras() == null ? new Bundle() : location.getExtras();
		PreferenceManager.getDefaultSharedPreferences(SipUAApp.getAppContext()).edit()
				.putString("longitude", String.valueOf(location.getLongitude()))
				.putString("latitude", String.valueOf(location.getLatitude()))
				.putString("city", address.getString("city", "")).putString("district", address.getString("district", ""))
				.putString("Street", address.getString("Street", "")).putString("StreetNumber", address.getString("StreetNumber", ""))
				.apply();
		GpsInfo info = new GpsInfo();
		info.E_id = UUID.randomUUID().toString().replace("-", "");
		info.longitude = location.getLongitude();
		info.latitude = location.getLatitude();
		info.time = location.getTime();
		info.speed = location.getSpeed();
		LogUtil.makeLog(TAG, "onLocationChanged " + info);
		GPSInfoDataBase.getInstance().insert(info);
	}

	/**
	 * Same position, type and radius; the time is not compared. False when either is null.
	 */
	public static boolean isSameBDlocationIgnoreTime(com.baidu.location.BDLocation location1, com.baidu.location.BDLocation location2) {
		if (location1 == null || location2 == null) {
			return false;
		}
		return location1.getLongitude() == location2.getLongitude() && location1.getLatitude() == location2.getLatitude()
				&& location1.getLocType() == location2.getLocType() && location1.getRadius() == location2.getRadius();
	}

	/**
	 * Metres per second between two points given longitude first, latitude, then the time in
	 * seconds.
	 */
	public static double getSpeed(double lng1, double lat1, long time1, double lng2, double lat2, long time2) {
		double radLat1 = Math.toRadians(lat1);
		double radLat2 = Math.toRadians(lat2);
		double dLat = radLat2 - radLat1;
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		double distance = 2 * EARTH_RADIUS * Math.asin(Math.sqrt(a));
		return distance / Math.abs(time2 - time1);
	}

	/**
	 * The positioning interval in seconds.
	 */
	public static int GetLocationTimeValByModel() {
		return MemoryMg.getInstance().PositioningInterval;
	}
}
