package com.ralrebex.location;

/**
 * GpsLocationModel is the GIS mode (0 off); BaiduLocationModel 0 positions through GPSService, 1-3
 * through BDLocation in that location mode. Intervals are in seconds.
 */
public class MemoryMg {

	private static final MemoryMg sInstance = new MemoryMg();

	public int GpsLocationModel = 0;
	public int BaiduLocationModel = 1;
	public int PositioningInterval = 60;
	public int ReportingInterval = 60;

	public static MemoryMg getInstance() {
		return sInstance;
	}
}
