/*
 * Callback with a provider's new status code and extra details.
 */
package com.ralrebex.location.validator;

import android.os.Bundle;

public interface GPSStatusChanged {
	void onStatusChanged(String provider, int status, Bundle extras);
}
