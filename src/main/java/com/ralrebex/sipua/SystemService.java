/*
 * Reports whether the GPS location provider is enabled, using the app Context that SipUAApp holds.
 */
package com.ralrebex.sipua;

import android.content.Context;
import android.location.LocationManager;

public class SystemService {

	public static boolean isGpsEnabled() {
		LocationManager locationManager = (LocationManager) SipUAApp.getAppContext().getSystemService(Context.LOCATION_SERVICE);
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
}
