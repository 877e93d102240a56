package com.ralrebex.location;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The GpsStatus listener and NMEA API as a device of API 30 or lower offers it (Robolectric's SDK 35
 * refuses it), with the satellites and NMEA sentences a test gives.
 */
@Implements(LocationManager.class)
public class OldGpsStatusShadow extends ShadowLocationManager {

	private final List<GpsStatus.Listener> statusListeners = new ArrayList<>();
	private final List<GpsStatus.NmeaListener> nmeaListeners = new ArrayList<>();
	private GnssStatus gnssStatus = new GnssStatus.Builder().build();

	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		statusListeners.add(listener);
		return true;
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		statusListeners.remove(listener);
	}

	@Implementation
	protected boolean addNmeaListener(GpsStatus.NmeaListener listener) {
		nmeaListeners.add(listener);
		return true;
	}

	@Implementation
	protected void removeNmeaListener(GpsStatus.NmeaListener listener) {
		nmeaListeners.remove(listener);
	}

	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus status) {
		return GpsStatus.create(gnssStatus, 0);
	}

	public List<GpsStatus.Listener> statusListeners() {
		return statusListeners;
	}

	/** count satellites with a signal, all used in the fix, then the status event. */
	public void satellites(int count) {
		GnssStatus.Builder builder = new GnssStatus.Builder();
		for (int i = 1; i <= count; i++) {
			builder.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30f, 45f, 90f, true, true, true, false, 0f, false, 0f);
		}
		gnssStatus = builder.build();
		for (GpsStatus.Listener listener : new ArrayList<>(statusListeners)) {
			listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
		}
	}

	public void nmea(String sentence) {
		for (GpsStatus.NmeaListener listener : new ArrayList<>(nmeaListeners)) {
			listener.onNmeaReceived(System.currentTimeMillis(), sentence);
		}
	}
}
