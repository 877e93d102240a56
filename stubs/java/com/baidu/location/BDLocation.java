// Stands in for the Baidu location SDK's BDLocation: one fix as LocationClient computes it from an
// android.location.Location (radius = accuracy, speed in km/h, time as "yyyy-MM-dd HH:mm:ss").
package com.baidu.location;

public class BDLocation {

	public static final int TypeNone = 0;
	public static final int TypeGpsLocation = 61;
	public static final int TypeCriteriaException = 62;
	public static final int TypeNetWorkException = 63;
	public static final int TypeCacheLocation = 65;
	public static final int TypeOffLineLocation = 66;
	public static final int TypeOffLineLocationFail = 67;
	public static final int TypeOffLineLocationNetworkFail = 68;
	public static final int TypeNetWorkLocation = 161;
	public static final int TypeServerError = 167;

	double latitude;
	double longitude;
	double altitude;
	float speed;
	float radius;
	String time;
	int locType = TypeNone;

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getAltitude() {
		return altitude;
	}

	public float getSpeed() {
		return speed;
	}

	public float getRadius() {
		return radius;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getLocType() {
		return locType;
	}

	/** The address parts: none, the stand-in has no geocoder. */
	public String getCity() {
		return null;
	}

	public String getDistrict() {
		return null;
	}

	public String getStreet() {
		return null;
	}

	public String getStreetNumber() {
		return null;
	}

	@Override
	public String toString() {
		return "BDLocation[" + longitude + "," + latitude + "," + time + "," + locType + "," + radius + "," + speed + "]";
	}
}
