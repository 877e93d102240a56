/*
 * Decides whether a location fix may be used. The caller first feeds the latest satellite count,
 * DOP values, minimum distance and strictness through the setters; they keep their values, 0 and
 * false at first, until set again. validateGPSData checks satellites, then DOP, then passes on to
 * validateNetworkData, which checks accuracy and distance for any fix. The result is a GPSReport
 * naming the first rule that failed.
 */
package com.ralrebex.location.validator;

import android.content.Context;
import android.location.Location;

import com.ralrebex.location.validator.GPSReport.ErrorReason;
import com.ralrebex.utils.LogUtil;

/**
 * GPS fixes need at least 4 satellites in use (3 when not strict) and DOP values that
 * checkDopValueValid accepts, both under 3 (strict) or under 5 with a sum under 8. Every fix needs
 * an accuracy under 100 m and, once a valid fix exists, at least the minimum distance from it.
 */
public class GPSDataValidator {

	private static final float ACCURACY_LIMIT = 100;

	private boolean strictCheck;
	private int minimumDistance;
	private int numberOfSatellites;
	private double hdop;
	private double vdop;

	public GPSDataValidator(Context context) {
	}

	public void setStrictCheck(boolean strictCheck) {
		this.strictCheck = strictCheck;
	}

	public void setMinimumDistance(int minimumDistance) {
		this.minimumDistance = minimumDistance;
	}

	public void setNumberOfSatellites(int numberOfSatellites) {
		this.numberOfSatellites = numberOfSatellites;
	}

	public void setHDOP(double hdop) {
		this.hdop = hdop;
	}

	public void setVDOP(double vdop) {
		this.vdop = vdop;
	}

	public GPSReport validateGPSData(Location location, Location lastValidLocation) {
		GPSReport report;
		// The count is compared as last set, e.g. 3 satellites fail a strict check but pass a
		// loose one; with no count set yet every GPS fix fails here.
		if (numberOfSatellites < (strictCheck ? 4 : 3)) {
			report = new GPSReport(ErrorReason.SATELLITES);
		} else if (!checkDop()) {
			report = new GPSReport(ErrorReason.DOP);
		} else {
			// A GPS fix that passes satellites and DOP must still pass the same accuracy and
			// distance checks as a network fix.
			report = validateNetworkData(location, lastValidLocation);
		}
		LogUtil.makeLog(GPSService.LOG_TAG, "GPSDataValidator.validateGPSData() satellites " + numberOfSatellites + ", hdop " + hdop + ", vdop " + vdop + " " + report);
		return report;
	}

	public GPSReport validateNetworkData(Location location, Location lastValidLocation) {
		GPSReport report;
		// An accuracy of exactly 100 m already fails.
		if (location.getAccuracy() >= ACCURACY_LIMIT) {
			report = new GPSReport(ErrorReason.ACCURACY);
		} else if (lastValidLocation != null && location.distanceTo(lastValidLocation) < minimumDistance) {
			report = new GPSReport(ErrorReason.DISTANCE);
		} else {
			report = new GPSReport(ErrorReason.NONE);
		}
		LogUtil.makeLog(GPSService.LOG_TAG, "GPSDataValidator.validateNetworkData() accuracy " + location.getAccuracy() + " " + report);
		return report;
	}

	private boolean checkDop() {
		if (strictCheck) {
			return GPSService.checkDopValueValid(hdop) && GPSService.checkDopValueValid(vdop) && hdop < 3 && vdop < 3;
		}
		// Example: hdop 4 and vdop 4 each pass the limit of 5, but their sum 8 is not under 8, so
		// the fix fails; 4 and 3.5 pass.
		return GPSService.checkDopValueValid(hdop) && GPSService.checkDopValueValid(vdop) && hdop < 5 && vdop < 5 && (hdop + vdop) < 8;
	}
}
