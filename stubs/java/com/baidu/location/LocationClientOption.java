// Stands in for the Baidu location SDK's LocationClientOption: which providers the client asks
// LocationManager for, and the scan span (below 1000 ms a single fix, else at most one fix a scan span).
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode {
		Hight_Accuracy, Battery_Saving, Device_Sensors
	}

	LocationMode mode = LocationMode.Hight_Accuracy;
	int scanSpan;

	public void setLocationMode(LocationMode mode) {
		this.mode = mode;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	/** Asks for the address with each fix; the stand-in has no geocoder, so none comes. */
	public void setIsNeedAddress(boolean isNeedAddress) {
	}
}
