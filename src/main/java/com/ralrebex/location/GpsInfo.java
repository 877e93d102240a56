package com.ralrebex.location;

/**
 * One stored fix: time in milliseconds, speed in metres per second.
 */
public class GpsInfo {

	public String E_id;
	public double longitude;
	public double latitude;
	public long time;
	public float speed;

	@Override
	public String toString() {
		return "GpsInfo [E_id=" + E_id + ", longitude=" + longitude + ", latitude=" + latitude + ", time=" + time + ", speed=" + speed + "]";
	}
}
