/*
 * Callback that receives each new location fix as a Location.
 */
package com.ralrebex.location.validator;

import android.location.Location;

public interface LocationChanged {
	void onLocationChanged(Location location);
}
