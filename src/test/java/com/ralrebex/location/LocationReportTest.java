/*
 * Drives location fixes through the app's LocationManager shadow into MyLocationManager's checks
 * and the gps_info rows. It then moves the sandbox clock so the report pass sends those rows to
 * the test server and deletes them. setUp gives each test a new database singleton and a
 * registered account, waiting up to 10 s for it, and resets the server after registering. Database
 * work runs on MyHandlerThread's looper and fix delivery runs on the main looper; both are idled
 * by hand before anything is read.
 */
package com.ralrebex.location;

import static com.ralrebex.location.LocationRulesTest.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.aldarex.bean.GisManager;
import com.aldarex.bean.RegisterListener;
import com.aldarex.helper.GQTHelper;
import com.selnoria.wslive.camera.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Fixes through GisManager's paths into gps_info, reported to the servers' stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OldGpsStatusShadow.class)
public class LocationReportTest {

	/**
	 * Config registers OldGpsStatusShadow for LocationManager, so Shadow.extract gives that class
	 * with its satellites() and nmea() feeds.
	 */
	private OldGpsStatusShadow lm;

	@Before
	public void setUp() {
		// Nulling the singleton makes getInstance build a new database for this test's
		// application.
		GPSInfoDataBase.sInstance = null;
		lm = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		TestSupport.startStandIn();
		TestSupport.admin("/sip?answer=1");
		// A one-element array, because the anonymous listener can only capture an effectively
		// final local.
		boolean[] registered = new boolean[1];
		GQTHelper.getInstance().getRegisterEngine().cmsAutoRegister(RuntimeEnvironment.getApplication(), new RegisterListener() {
			@Override
			public void onRegisterSuccess() {
				registered[0] = true;
			}

			@Override
			public void onRegisterFailed(String reason) {
			}
		}, "cms.example", "860000000000001", "", "AICamera");
		assertTrue(TestSupport.await(() -> registered[0], 10000));
		TestSupport.admin("/reset");
	}

	@After
	public void tearDown() {
		// Stops positioning so the listeners of this test are removed before the next one feeds
		// fixes.
		GisManager.setGisMode(0);
		TestSupport.admin("/sip?answer=1");
	}

	private static List<GpsInfo> rows() {
		// Idles the handler thread first, so queued inserts and deletes are applied before the
		// table is read.
		shadowOf(MyHandlerThread.getMHThreadInstance().getLooper()).idle();
		return GPSInfoDataBase.getInstance().getAll();
	}

	/** One reporting interval (1 s) on the clock, the report pass run. */
	private static void tick() {
		// The clock moves first; then the handler thread and the main looper run whatever became
		// due.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		shadowOf(MyHandlerThread.getMHThreadInstance().getLooper()).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * At most 30 ticks, so 30 s of sandbox time; after each unmet check, await on a supplier that
	 * never holds waits up to 200 ms of real time before the next tick.
	 */
	private static boolean tickUntil(BooleanSupplier condition) {
		for (int i = 0; i < 30; i++) {
			tick();
			if (condition.getAsBoolean()) {
				return true;
			}
			TestSupport.await(() -> false, 200);
		}
		return false;
	}

	private static void setUp(int baiduMode) {
		GisManager.setBaiduMode(baiduMode);
		GisManager.setGisMode(1);
		GisManager.setPositioningInterval(1);
		GisManager.setReportingInterval(1);
	}

	private void simulate(Location location) {
		lm.simulateLocation(location);
		// Idling the main looper makes sure the location listeners have run before the test goes
		// on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void baiduPathStoresReportsAndRefuses() {
		// Of three network fixes only the first is stored. The second fails the accuracy check at
		// 150 m. The third, 0.12° of longitude (about 10 km) east, fails the speed check, as the
		// two log lines below confirm.
		setUp(2);
		simulate(fix(LocationManager.NETWORK_PROVIDER, 116.40, 39.90, 30));
		simulate(fix(LocationManager.NETWORK_PROVIDER, 116.40, 39.90, 150));
		simulate(fix(LocationManager.NETWORK_PROVIDER, 116.52, 39.90, 30));
		List<GpsInfo> stored = rows();
		assertEquals(1, stored.size());
		StringBuilder log = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("testgps")) {
			log.append(item.msg).append('\n');
		}
		assertTrue(log.toString().contains("checkLocation() accuracy 150.0 return false"));
		assertTrue(log.toString().contains("km/h return false"));
		String eid = stored.get(0).E_id;
		// The row's E_id must reach the server, and the row must be gone after later ticks.
		assertTrue(tickUntil(() -> TestSupport.admin("/received?grep=GPS").contains("eid=" + eid)));
		assertTrue(TestSupport.admin("/received?grep=GPS").contains("lon=116.4"));
		assertTrue(tickUntil(() -> rows().isEmpty()));
	}

	@Test
	public void gpsPathSavesAfterIgnoreCountAndKeepsLastValidLocation() {
		setUp(0);
		// A network fix comes first, then 5 used satellites and a GSA sentence with PDOP 2.0, HDOP
		// 1.2 and VDOP 1.6 before the GPS fixes.
		simulate(fix(LocationManager.NETWORK_PROVIDER, 116.40, 39.90, 30));
		lm.satellites(5);
		lm.nmea("$GPGSA,A,3,01,02,03,04,05,,,,,,,,2.0,1.2,1.6*3A");
		Location last = null;
		for (int i = 1; i <= 9; i++) {
			// Each GPS fix lies 0.0002° further east, about 17 m at latitude 39.9. Per step, wall
			// time moves 4 s and elapsed time 6 s, on top of fix()'s hourly elapsed spacing.
			last = fix(LocationManager.GPS_PROVIDER, 116.40 + 0.0002 * i, 39.90, 10);
			last.setTime(last.getTime() + 4000L * i);
			last.setElapsedRealtimeNanos(last.getElapsedRealtimeNanos() + 6_000_000_000L * i);
			simulate(last);
			// The count stays 1 through eight GPS fixes and becomes 2 with the ninth.
			assertEquals(i < 9 ? 1 : 2, rows().size());
		}
		List<GpsInfo> stored = rows();
		assertTrue(tickUntil(() -> {
			String received = TestSupport.admin("/received?grep=GPS");
			return received.contains("eid=" + stored.get(0).E_id) && received.contains("eid=" + stored.get(1).E_id);
		}));
		assertTrue(tickUntil(() -> rows().isEmpty()));

		// Restarting positioning keeps the last valid location. A network fix at the same
		// longitude stores nothing, while one 0.002° (about 171 m) further and 2 s later is
		// stored.
		GisManager.setGisMode(0);
		GisManager.setGisMode(1);
		simulate(fix(LocationManager.NETWORK_PROVIDER, last.getLongitude(), 39.90, 30));
		assertTrue(rows().isEmpty());
		Location moved = fix(LocationManager.NETWORK_PROVIDER, last.getLongitude() + 0.002, 39.90, 30);
		moved.setElapsedRealtimeNanos(moved.getElapsedRealtimeNanos() + 2_000_000_000L);
		simulate(moved);
		assertEquals(1, rows().size());
	}

	@Test
	public void unconfirmedReportIsSentThreeTimesAndOnceMoreAfterHeartbeatTimeout() {
		setUp(2);
		// With SIP unanswered, reports go unconfirmed. After two ticks, a heartbeat timeout and a
		// third tick, the row is still there; it is sent and deleted once answers resume.
		TestSupport.admin("/sip?answer=0");
		simulate(fix(LocationManager.NETWORK_PROVIDER, 116.40, 39.90, 30));
		String eid = rows().get(0).E_id;
		tick();
		tick();
		MyLocationManager.getDefault().onHeartBeatTimeout(1);
		tick();
		assertEquals(1, rows().size());
		TestSupport.admin("/sip?answer=1");
		assertTrue(tickUntil(() -> rows().isEmpty()));
		assertTrue(TestSupport.await(() -> TestSupport.admin("/received?grep=GPS").contains("eid=" + eid), 5000));
	}
}
