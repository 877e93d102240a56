/*
 * Callbacks for a named location provider being turned on or off.
 */
package com.ralrebex.location.validator;

public interface GPSProvider {
	void onProviderEnabled(String provider);

	void onProviderDisabled(String provider);
}
