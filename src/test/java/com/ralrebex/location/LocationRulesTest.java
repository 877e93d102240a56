/*
 * Checks MyLocationManager's rules one by one: how often a stored row may be sent, which fixes
 * checkLocation refuses, GPSDataValidator's limits, and location-mode tracking while positioning.
 * The manager is one shared default instance, so setUp clears its last location, its accuracy
 * model and the database singleton before each test. fix() and storedIds() are also used by
 * LocationReportTest.
 */
package com.ralrebex.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.aldarex.bean.GisManager;
import com.ralrebex.location.validator.GPSDataValidator;
import com.ralrebex.location.validator.GPSReport.ErrorReason;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.util.HashSet;
import java.util.Set;

/**
 * OldGpsStatusShadow is registered for LocationManager, so the GpsStatus listeners the manager
 * adds can be inspected through lm.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OldGpsStatusShadow.class)
public class LocationRulesTest {

	private final MyLocationManager manager = MyLocationManager.getDefault();
	private Application app;
	private OldGpsStatusShadow lm;
	/** Each fix an hour after the last in elapsed time, past any scan span, so LocationManager passes it on. */
	private static long later;

	@Before
	public void setUp() {
		GPSInfoDataBase.sInstance = null;
		app = RuntimeEnvironment.getApplication();
		lm = Shadow.extract(app.getSystemService(Context.LOCATION_SERVICE));
		manager.resetLastLocaiton();
		// Model 0 keeps the accuracy limit that checkLocation applies; the test shows that model 5
		// lets a 150 m fix pass.
		MemoryMg.getInstance().GpsLocationModel = 0;
	}

	@After
	public void tearDown() {
		GisManager.setGisMode(0);
	}

	/**
	 * Wall time is now, but elapsed time moves one hour (3.6e12 ns) past the previous fix. later
	 * is static, so it keeps growing across calls and tests, and any offset a test adds comes on
	 * top.
	 */
	static Location fix(String provider, double lon, double lat, float accuracy) {
		Location location = new Location(provider);
		location.setLongitude(lon);
		location.setLatitude(lat);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + (later += 3_600_000_000_000L));
		return location;
	}

	/**
	 * Idles the handler thread first, so pending inserts and deletes are in the table before the
	 * ids are read.
	 */
	static Set<String> storedIds() {
		shadowOf(MyHandlerThread.getMHThreadInstance().getLooper()).idle();
		Set<String> ids = new HashSet<>();
		for (GpsInfo info : GPSInfoDataBase.getInstance().getAll()) {
			ids.add(info.E_id);
		}
		return ids;
	}

	/**
	 * Inserts straight into the database, past every location check, with fixed coordinates and
	 * the current time.
	 */
	private GpsInfo row(String eid) {
		GpsInfo info = new GpsInfo();
		info.E_id = eid;
		info.longitude = 116.4;
		info.latitude = 39.9;
		info.time = System.currentTimeMillis();
		GPSInfoDataBase.getInstance().insert(info);
		return info;
	}

	@Test
	public void sendBookkeepingKeepsItsLimits() {
		GpsInfo spent = row("spent"), confirmed = row("confirmed"), unsent = row("unsent");
		// Three prepare-and-send rounds are allowed and the fourth prepare is refused. A heartbeat
		// timeout alone does not lift that; only checkLastHeartBeatTimeout after it allows one
		// more send.
		for (int i = 0; i < 3; i++) {
			assertTrue(manager.onPrepareToSend(spent));
			manager.onSended(spent);
		}
		assertFalse(manager.onPrepareToSend(spent));
		manager.onHeartBeatTimeout(1);
		assertFalse(manager.onPrepareToSend(spent));
		manager.checkLastHeartBeatTimeout();
		assertTrue(manager.onPrepareToSend(spent));

		// A row confirmed by onSendSuccess is not sent again, and a prepared row never marked sent
		// is refused a second prepare.
		assertTrue(manager.onPrepareToSend(confirmed));
		manager.onSended(confirmed);
		manager.onSendSuccess("confirmed");
		assertFalse(manager.onPrepareToSend(confirmed));
		assertTrue(manager.onPrepareToSend(unsent));
		assertFalse(manager.onPrepareToSend(unsent));

		// checkLocations leaves only "spent" here; after one more onSended it removes that row
		// too.
		manager.checkLocations();
		assertEquals(Set.of("spent"), storedIds());
		manager.onSended(spent);
		manager.checkLocations();
		assertTrue(storedIds().isEmpty());
	}

	@Test
	public void checkLocationRefusesInaccurateFixesAndNetworkJumps() {
		// Accuracy 100 m is refused and 99 m passes under model 0; with model 5 even 150 m passes.
		assertFalse(manager.checkLocation(fix(LocationManager.GPS_PROVIDER, 116.4, 39.9, 100)));
		assertTrue(manager.checkLocation(fix(LocationManager.GPS_PROVIDER, 116.4, 39.9, 99)));
		MemoryMg.getInstance().GpsLocationModel = 5;
		assertTrue(manager.checkLocation(fix(LocationManager.GPS_PROVIDER, 116.4, 39.9, 150)));

		GisManager.setBaiduMode(1);
		GisManager.setGisMode(1);
		lm.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 116.40, 39.90, 30));
		// only network fixes are held to the speed limit
		lm.simulateLocation(fix(LocationManager.GPS_PROVIDER, 116.52, 39.90, 30));
		shadowOf(Looper.getMainLooper()).idle();
		// Both rows are kept although the GPS fix lies about 10 km from the network one.
		assertEquals(2, storedIds().size());
		// One degree of latitude is about 111195 m on a sphere of radius 6371 km; with times 0 and
		// 1 the expected value is that distance over a time difference of 1, within 5.
		assertEquals(111195, GpsTools.getSpeed(116.0, 39.0, 0, 116.0, 40.0, 1), 5);
	}

	@Test
	public void validatorTakesGpsServiceRules() {
		GPSDataValidator validator = new GPSDataValidator(app);
		// Limits are 5 m minimum distance, 3 satellites, HDOP 4 and VDOP 3.5; a fix 0.01° away
		// (about 850 m) passes against last.
		validator.setMinimumDistance(5);
		validator.setNumberOfSatellites(3);
		validator.setHDOP(4);
		validator.setVDOP(3.5);
		Location last = fix(LocationManager.GPS_PROVIDER, 116.4, 39.9, 10);
		assertTrue(validator.validateGPSData(fix(LocationManager.GPS_PROVIDER, 116.41, 39.9, 10), last).isSuccess());
		// Each setter from here changes the outcome for the same fix with no previous fix, so the
		// order of checks shows which limit each value feeds.
		validator.setVDOP(4);
		assertEquals(ErrorReason.DOP, validator.validateGPSData(last, null).getErrorReason());
		validator.setStrictCheck(true);
		validator.setHDOP(2);
		validator.setVDOP(2.9);
		assertEquals(ErrorReason.SATELLITES, validator.validateGPSData(last, null).getErrorReason());
		validator.setNumberOfSatellites(4);
		assertTrue(validator.validateGPSData(last, null).isSuccess());
		validator.setHDOP(0.4);
		assertEquals(ErrorReason.DOP, validator.validateGPSData(last, null).getErrorReason());
		validator.setNumberOfSatellites(0);
		// For network data, 100 m accuracy fails on accuracy. 0.00004° of longitude (about 3.4 m)
		// from last fails the 5 m minimum distance, while 0.0001° (about 8.5 m) passes.
		assertEquals(ErrorReason.ACCURACY, validator.validateNetworkData(fix(LocationManager.NETWORK_PROVIDER, 116.4, 39.9, 100), null).getErrorReason());
		assertEquals(ErrorReason.DISTANCE, validator.validateNetworkData(fix(LocationManager.NETWORK_PROVIDER, 116.40004, 39.9, 30), last).getErrorReason());
		assertTrue(validator.validateNetworkData(fix(LocationManager.NETWORK_PROVIDER, 116.4001, 39.9, 30), last).isSuccess());
	}

	@Test
	public void locationModeIsCheckedWhilePositioning() {
		// Battery-saving mode is set before positioning starts; a MODE_CHANGED broadcast while
		// positioning leaves the manager reporting high accuracy.
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_BATTERY_SAVING);
		GisManager.setBaiduMode(2);
		GisManager.setGisMode(1);
		assertTrue(lm.statusListeners().contains(manager.mMyGpsStatusListener));
		assertEquals(MyLocationManager.STATE_LOCATE_STARTED, lastState());
		app.sendBroadcast(new Intent("android.location.MODE_CHANGED"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY, manager.getLocationMode());

		// After stopping, the listeners are gone and the same broadcast leaves battery saving in
		// place, so the mode is only acted on while positioning.
		GisManager.setGisMode(0);
		assertEquals(MyLocationManager.STATE_LOCATE_STOPPED, lastState());
		assertTrue(lm.statusListeners().isEmpty());
		assertTrue(lm.getLocationUpdateListeners().isEmpty());
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_BATTERY_SAVING);
		app.sendBroadcast(new Intent("android.location.MODE_CHANGED"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.Secure.LOCATION_MODE_BATTERY_SAVING, manager.getLocationMode());
	}

	/**
	 * Returns the state extra of the last ACTION_LOCATE_STATE_CHANGED broadcast so far, or -1 when
	 * there is none.
	 */
	private int lastState() {
		int state = -1;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (MyLocationManager.ACTION_LOCATE_STATE_CHANGED.equals(intent.getAction())) {
				state = intent.getIntExtra(MyLocationManager.EXTRA_LOCATE_STATE, -1);
			}
		}
		return state;
	}
}
