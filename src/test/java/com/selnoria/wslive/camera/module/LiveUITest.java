/*
 * Drives LiveActivity and its LiveUI under Robolectric against loopback servers, judging the app
 * only by what it does outwardly: requests the servers record, read back through the admin port's
 * /received, plus spoken text, broadcasts, started activities, preferences and CameraOption
 * statics. setUp clears the record, fakes the phone identity, builds the activity and blocks until
 * registration and the parameter fetch are done. Tests then push events through the admin port or
 * call UI members directly and poll with TestSupport.await, which idles the main looper between
 * checks so work finishing on other threads is seen. tearDown undoes the static and singleton
 * state that outlives one test's application.
 */
package com.selnoria.wslive.camera.module;

import static com.selnoria.wslive.camera.TestSupport.admin;
import static com.selnoria.wslive.camera.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;

import com.aldarex.bean.GisManager;
import com.aldarex.helper.GQTHelper;
import com.iflytek.cloud.VoiceWakeuper;
import com.selnoria.camera.R;
import com.selnoria.wslive.camera.TestSupport;
import com.selnoria.wslive.camera.receiver.NetChangedReceiver;
import com.selnoria.wslive.camera.update.UpdateUtils;
import com.selnoria.wslive.camera.utils.CameraOption;
import com.selnoria.wslive.camera.utils.PhoneStateUtils;
import com.selnoria.wslive.camera.utils.Sensordummy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import me.lake.librestreaming.ws.StreamLiveCameraView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/** The app's jobs through LiveActivity and LiveUI against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LiveUITest {

    /**
     * IMEI reported by the shadow TelephonyManager; the tests expect it in the CMS record and in
     * snapshot, attendance and log uploads.
     */
    private static final String IMEI = "860000000000001";
    /**
     * ICCID of the only faked subscription, in slot 0; a camera_status reply is expected to carry
     * it as iccid1 with iccid2=error.
     */
    private static final String ICCID = "89860012345678901234";

    private Application app;
    private LiveActivity activity;
    private LiveUI ui;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Within one JVM only the first call binds the ports; later calls get a BindException,
        // which TestSupport ignores.
        TestSupport.startStandIn();
        app = RuntimeEnvironment.getApplication();
        // Storage must read as mounted because the tests write and expect files under
        // getExternalStorageDirectory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The identity is set before the activity is built so that the first registration already
        // sends it.
        shadowOf(app.getSystemService(TelephonyManager.class)).setImei(IMEI);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setIccId(ICCID).buildSubscriptionInfo());
        // Clears the servers' record so that later greps in this test see only requests made by
        // the activity built below.
        admin("/reset");
        // setup() takes the activity through create, start and resume, so registration begins
        // here.
        activity = Robolectric.buildActivity(LiveActivity.class).setup().get();
        ui = activity.liveUI;
        prefs = app.getSharedPreferences("com.selnoria.camera_preferences", Context.MODE_PRIVATE);
        // Readiness is judged by two effects, video_ppi becoming 1080 and the exact success
        // message under that log tag; 15 s leaves room for registration plus the fetch.
        assertTrue("registered, parameters fetched", await(() -> prefs.getInt("video_ppi", -1) == 1080
                && ShadowLog.getLogsForTag("参数").stream().anyMatch(l -> "设置参数成功".equals(l.msg)), 15000));
    }

    @After
    public void tearDown() {
        // the SDK's and the location part's singletons outlive this test's application: stop them with it
        GisManager.setGisMode(0);
        // Quitting the helper's instance makes the next setUp register from scratch; two tests
        // also call it first to force a fresh registration.
        GQTHelper.getInstance().quit();
        NetChangedReceiver.unregisterSelf();
        // The static frame is cleared so a coloured test frame cannot reach the next test's
        // detection.
        StreamLiveCameraView.setFrame(null);
        Sensordummy.getIntance().setLightSensorValue(0);
        Sensordummy.getIntance().setIrcutColorMode();
        // Plain static fields keep their values across the tests of one sandbox, so the flags the
        // tests change are put back here.
        CameraOption.CAMERA_LOG_SWITE = 0;
        PhoneStateUtils.DEBUG = false;
    }

    /**
     * The server filters its record by PLATFORM, and this keeps only lines for one endpoint; the
     * trailing space stops "alarm" from also matching a longer name, so "PLATFORM alarm in_person"
     * is kept.
     */
    private static List<String> platform(String endpoint) {
        return Arrays.stream(admin("/received?grep=PLATFORM").split("\n"))
                .filter(l -> l.startsWith("PLATFORM " + endpoint + " ")).collect(Collectors.toList());
    }

    /**
     * The record is fetched again on every poll, for up to 10 s, until a line for the endpoint
     * contains the part.
     */
    private static boolean platformGot(String endpoint, String part) {
        return await(() -> platform(endpoint).stream().anyMatch(l -> l.contains(part)), 10000);
    }

    /**
     * URLEncoder.encode with a charset name declares UnsupportedEncodingException, an IOException;
     * it is wrapped like every other failure here.
     */
    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds "AISITE&" plus a JSON command for account 1001, sent as if from 2001; values are
     * pasted in unescaped. Example: text("10","0","","3") gives
     * {"number":"1001","uuid":"u1","type":"10","move":"0","name":"","time":"3"}.
     */
    private static void text(String type, String move, String name, String time) {
        String json = "{\"number\":\"1001\",\"uuid\":\"u1\",\"type\":\"" + type + "\",\"move\":\"" + move
                + "\",\"name\":\"" + name + "\",\"time\":\"" + time + "\"}";
        // The payload is URL-encoded because its quotes, braces and the & after AISITE would
        // otherwise break the query.
        admin("/text?to=1001&from=2001&text=" + encode("AISITE&" + json));
    }

    /** Initialises each new TextToSpeech as an engine would, until the given text has been spoken. */
    private static boolean spoken(String text) {
        // The newest engine is fetched on every poll, so a later TextToSpeech replaces an older
        // one; onInit is fired on each poll while that engine has spoken nothing.
        return await(() -> {
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            if (tts == null) {
                return false;
            }
            ShadowTextToSpeech s = shadowOf(tts);
            if (s.getLastSpokenText() == null) {
                s.getOnInitListener().onInit(TextToSpeech.SUCCESS);
            }
            // Only the last utterance counts, so text that a later utterance has overwritten no
            // longer matches.
            return text.equals(s.getLastSpokenText());
        }, 10000);
    }

    /**
     * The shadow keeps every broadcast sent so far, so a colour sent earlier in the same test
     * already satisfies this.
     */
    private boolean ledBroadcast(int color) {
        return await(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "unipro.led.set".equals(i.getAction()) && i.getIntExtra("color", -1) == color), 5000);
    }

    /**
     * Counts the detection-start messages under tag "moxing"; loopOnce waits for this count to
     * grow.
     */
    private static long detections() {
        return ShadowLog.getLogsForTag("moxing").stream().filter(l -> l.msg.startsWith("开始模型检测")).count();
    }

    /**
     * One turn of the 5-second loop on its own thread, waiting for its detection to have run. A turn that a clock
     * jump started is let finish first: its end takes back every pending post of the loop, this one's too.
     */
    private void loopOnce() {
        // A one-element array lets the posted lambda set a flag that the waiting lambda reads.
        boolean[] idle = new boolean[1];
        // The marker runs only after everything queued on mHandler before it, so a turn already in
        // flight has ended before the new one is posted.
        ui.mHandler.post(() -> idle[0] = true);
        assertTrue(await(() -> idle[0], 5000));
        long before = detections();
        // Posting the runnable runs one turn now instead of after the loop's own delay.
        ui.mHandler.post(ui.runnable);
        assertTrue(await(() -> detections() > before, 5000));
    }

    /**
     * Each poll drains the whole queue of started activities and keeps the last match; intents
     * that don't match are consumed and can't be found by a later call, and null is returned after
     * 10 s with no match.
     */
    private Intent startedActivity(Predicate<Intent> which) {
        Intent[] found = new Intent[1];
        await(() -> {
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (which.test(i)) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        }, 10000);
        return found[0];
    }

    @Test
    public void startRegistersFetchesParametersAndUpdates() {
        assertNotNull(ui);
        // After start the streaming button is expected hidden and the record button shown.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_startStreaming).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_startRecord).getVisibility());
        assertTrue(VoiceWakeuper.getWakeuper().isListening());
        assertTrue(admin("/received?grep=CMS").contains("imei=" + IMEI + " iccid=" + ICCID));
        assertTrue(spoken("设备已就绪"));
        assertTrue(platformGot("param", "user=1001"));
        // Values expected from the fetched parameters: 20 for the frame rate and 20 × 60 = 1200
        // for the photo cycle.
        assertEquals(20, CameraOption.VIDEO_FRAME);
        assertEquals(20 * 60, CameraOption.PHOTO_CYCLE);
        assertEquals("ptt.example", prefs.getString("server_ip", ""));
        assertTrue(ledBroadcast(2));

        // The update path ends by asking to view the downloaded package, which is checked by its
        // MIME type and non-empty file.
        Intent install = startedActivity(i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertNotNull("installer asked", install);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(new File(install.getData().getPath()).length() > 0);
        assertTrue(admin("/received?grep=update-download").contains("version=2"));

        // commit() writes synchronously, so checkUpdate below already reads user_update as false.
        prefs.edit().putBoolean("user_update", false).commit();
        admin("/reset");
        UpdateUtils.setNowCheck(true);
        UpdateUtils.checkUpdate();
        // await returns false only after the full 3 s, so this passes only if no update-check
        // request arrives in that time.
        assertFalse("no update right, nothing asked", await(() -> admin("/received?grep=update").contains("update-check"), 3000));
    }

    @Test
    public void aisiteCommands() throws Exception {
        // Type 5 with move 3, then type 6, are expected to leave the standard-contrary value at 1.
        text("5", "3", "", "");
        text("6", "0", "", "");
        assertTrue("moved, preset saved", await(() -> CameraLogic.getIntance().getStandardContraryValue() == 1, 5000));
        // Eighteen direct calls move the state on before type 7 is expected to log the restored
        // counts.
        for (int i = 0; i < 18; i++) {
            CameraLogic.getIntance().cameraStandardContrary();
        }
        text("7", "0", "", "");
        assertTrue("preset restored", await(() -> ShadowLog.getLogsForTag("Horizonta").stream()
                .anyMatch(l -> "RighNumbers0LeftNumbers1".equals(l.msg)), 5000));

        // A fresh network fix is injected before type 9, so its status reply carries these
        // coordinates with empty city and district.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(39.91);
        fix.setLongitude(116.39);
        fix.setAccuracy(25);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        text("9", "0", "", "");
        assertTrue(platformGot("camera_status", "longitude=116.39 latitude=39.91 city= district= iccid1=" + ICCID + " iccid2=error"));
        // Type 10 passes 3 in "time", which is expected to be stored as the_live_time.
        text("10", "0", "", "3");
        assertTrue(await(() -> prefs.getInt("the_live_time", 0) == 3, 5000));

        // t0 is one hour ago in seconds. The file goes in the folder named after t0's date, with
        // name start-end.mp4; for t0 = 1000 that is 1000-1060.mp4, a 60-second span.
        long t0 = System.currentTimeMillis() / 1000 - 3600;
        File day = new File(Environment.getExternalStorageDirectory(), "WSLive/Video/"
                + new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(t0 * 1000)));
        day.mkdirs();
        // 1234 bytes so the playback reply can be checked for size 1234B.
        try (FileOutputStream out = new FileOutputStream(new File(day, t0 + "-" + (t0 + 60) + ".mp4"))) {
            out.write(new byte[1234]);
        }
        // The requested time t0+10 lies inside the file's span [t0, t0+60].
        text("1", "0", "", String.valueOf(t0 + 10));
        assertTrue(platformGot("video_index", "\"start\":\"" + t0 + "\",\"end\":\"" + (t0 + 60) + "\""));
        text("2", "0", "", String.valueOf(t0 + 10));
        assertTrue(platformGot("playback", "playback=" + t0 + "-" + (t0 + 60) + ".mp4:1234B"));
        assertTrue(await(() -> !LiveActivity.isUpload, 5000));

        // Port 0 picks a free loopback port with a backlog of 5; closing the socket at the end of
        // this block makes accept throw, which ends the sink thread.
        try (ServerSocket rtmp = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Thread sink = new Thread(() -> {
                try {
                    while (true) {
                        Socket s = rtmp.accept();
                        // Each connection is drained on its own thread so pushed frames never fill
                        // the socket buffer and stall the stream.
                        new Thread(() -> drain(s)).start();
                    }
                } catch (IOException e) {
                    // closed
                }
            });
            sink.start();
            String url = "rtmp://localhost:" + rtmp.getLocalPort() + "/live/cam";
            StreamLiveCameraView view = activity.findViewById(R.id.stream_previewView);
            // Type 3 carries the URL in "name"; move 0 is expected to give status 2 and streaming,
            // move 1 status 4 and no streaming.
            text("3", "0", url, "");
            assertTrue(platformGot("stream_status", "status=2"));
            assertTrue(view.isStreaming());
            text("3", "1", url, "");
            assertTrue(platformGot("stream_status", "status=4"));
            assertFalse(view.isStreaming());

            // Clearing the record makes the status=2 below belong to this new start, not the
            // earlier one.
            admin("/reset");
            text("3", "0", url, "");
            assertTrue(platformGot("stream_status", "status=2"));
            // Six write errors through the connection listener are expected to report status 3 and
            // stop streaming.
            for (int i = 1; i <= 6; i++) {
                ui.resConnectionListener.onWriteError(i);
            }
            assertTrue(platformGot("stream_status", "status=3"));
            assertTrue(await(() -> !view.isStreaming(), 5000));
        }

        // Type 8 is expected to end in a reboot broadcast within 10 s.
        text("8", "0", "", "");
        assertTrue(await(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "unipro.power.reboot".equals(i.getAction())), 10000));
    }

    /**
     * read returns -1 at end of stream, which ends the loop; with a non-empty buffer it never
     * returns 0.
     */
    private static void drain(Socket s) {
        try (InputStream in = s.getInputStream()) {
            byte[] buf = new byte[65536];
            while (in.read(buf) > 0) {
                // discard the pushed frames
            }
        } catch (IOException e) {
            // closed
        }
    }

    /**
     * A solid 160×120 ARGB frame of one colour that the loop's detection reads.
     */
    private static Bitmap frame(int color) {
        Bitmap b = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    @Test
    public void loopIrAlarmsAndSnapshot() {
        // A reading of 3000000 is expected to set brightness 1 and LED colour 6, and 1000 to set
        // brightness back to 0.
        Sensordummy.getIntance().setLightSensorValue(3000000);
        loopOnce();
        assertEquals(1, Sensordummy.getIntance().getLightBrightness());
        assertTrue(ledBroadcast(6));
        Sensordummy.getIntance().setLightSensorValue(1000);
        loopOnce();
        assertEquals(0, Sensordummy.getIntance().getLightBrightness());

        StreamLiveCameraView view = activity.findViewById(R.id.stream_previewView);
        // A solid blue frame is expected to raise an in_person alarm; idleFor then advances the
        // main looper clock by 1 s so the delayed start of recording runs.
        StreamLiveCameraView.setFrame(frame(Color.BLUE));
        loopOnce();
        assertTrue(platformGot("alarm", "in_person"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue("recording started", await(view::isRecord, 5000));
        StreamLiveCameraView.setFrame(null);
        // Up to five more turns without the frame, stopping as soon as out_person appears.
        for (int i = 0; i < 5 && platform("alarm").stream().noneMatch(l -> l.contains("out_person")); i++) {
            loopOnce();
        }
        assertTrue(platformGot("alarm", "out_person"));
        // Advancing the clock two minutes runs the delayed stop of recording.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue("recording stopped two minutes after the last person", await(() -> !view.isRecord(), 5000));

        // A mid-grey frame is expected to raise smoke_fire once; a second turn must not add
        // another line.
        StreamLiveCameraView.setFrame(frame(Color.rgb(128, 128, 128)));
        loopOnce();
        assertTrue(platformGot("alarm", "smoke_fire"));
        loopOnce();
        assertEquals("none again within ten minutes", 1,
                platform("alarm").stream().filter(l -> l.contains("smoke_fire")).count());

        // One short of the cycle in turns: with PHOTO_CYCLE 1200, 1200 / 5 − 1 = 239, and the
        // single turn below is expected to send the snapshot.
        ui.SnapshootCount = CameraOption.PHOTO_CYCLE / 5 - 1;
        loopOnce();
        assertTrue(platformGot("snapshot", "imei=" + IMEI));

        CameraOption.VIDEO_MODE = 2;
        ui.mHandler.post(ui.runnable);
        // Each poll advances the main clock by 1 s so delayed work after the turn can start
        // recording.
        assertTrue("VIDEO_MODE 2 records all along", await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return view.isRecord();
        }, 5000));
        CameraOption.VIDEO_MODE = 1;
    }

    @Test
    public void wakeWordSendsAttendancePicture() {
        // hear returns true for the wake word; an attendance upload with the IMEI and the matching
        // speech follow.
        assertTrue(VoiceWakeuper.hear("小安小安"));
        assertTrue(platformGot("attendance", "imei=" + IMEI));
        assertTrue(spoken("考勤成功"));
        TextToSpeech spokenOnce = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The engine that spoke is expected to be shut down afterwards.
        assertTrue("engine released once spoken", await(() -> shadowOf(spokenOnce).isShutdown(), 5000));

        // An IMEI the servers don't know is expected to give a different spoken result.
        shadowOf(app.getSystemService(TelephonyManager.class)).setImei("860000000000099");
        assertTrue(VoiceWakeuper.hear("小安小安"));
        assertTrue(spoken("考勤失败"));

        // With no active network the attendance is expected to end in the network prompt.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertTrue(VoiceWakeuper.hear("小安小安"));
        assertTrue(spoken("网络异常，请检查网络"));
    }

    @Test
    public void logButtonsAndSnapshotButton() throws IOException {
        // This button is expected to switch PhoneStateUtils.DEBUG on, after which makeLog writes
        // into WSLive/Log.
        activity.findViewById(R.id.btn_startRecord).performClick();
        assertTrue(PhoneStateUtils.DEBUG);
        PhoneStateUtils.makeLog("test", "to the log file");
        File logDir = new File(Environment.getExternalStorageDirectory(), "WSLive/Log");
        assertTrue(logDir.list().length > 0);
        // A 4-byte exceptions file, "boom", so the upload can be checked as exceptions.txt:4B.
        File exceptions = new File(Environment.getExternalStorageDirectory(), "com.selnoria.camera/exceptions.txt");
        exceptions.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(exceptions)) {
            out.write("boom".getBytes());
        }

        // With CAMERA_LOG_SWITE at 1, the stop button is expected to send a snapshot, upload the
        // exceptions file and today's log, then delete the exceptions file.
        CameraOption.CAMERA_LOG_SWITE = 1;
        activity.findViewById(R.id.btn_stopRecord).performClick();
        assertTrue(platformGot("snapshot", "imei=" + IMEI));
        assertTrue(platformGot("filesave", "log=exceptions.txt:4B"));
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()) + ".txt";
        assertTrue(platformGot("filesave", "user=" + IMEI + " log=" + today));
        assertTrue(await(() -> !exceptions.exists(), 5000));

        // This button is expected to switch DEBUG off again.
        activity.findViewById(R.id.btn_startRecord2).performClick();
        assertFalse(PhoneStateUtils.DEBUG);
    }

    /** Runs what ends in System.exit with the exit refused; true when it asked to exit. */
    private static boolean exits(Runnable action) {
        boolean[] asked = new boolean[1];
        // checkPermission does nothing so every other check passes; only checkExit is refused.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                asked[0] = true;
                // Throwing here keeps the JVM, and the test runner with it, running.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
            // The exit may come from another thread or a later looper task, so this polls for up
            // to 5 s; an exit on the calling thread lands in the catch instead.
            await(() -> asked[0], 5000);
        } catch (SecurityException e) {
            // the exit, refused
        } finally {
            // The manager is removed even when action throws, so later tests run without it.
            System.setSecurityManager(null);
        }
        return asked[0];
    }

    @Test
    public void registrationFailureIsSpokenAndRetriedAMinuteLater() {
        // Dropping the helper's registration makes the posted runnable register again with the
        // unknown IMEI.
        GQTHelper.getInstance().quit();
        shadowOf(app.getSystemService(TelephonyManager.class)).setImei("860000000000099");
        admin("/reset");
        ui.handler.post(ui.RegisterRunnable);
        assertTrue(spoken("账号不存在,请联系管理员"));
        // A CMS reply with code 46 is expected for the unknown IMEI, together with the spoken
        // text.
        assertTrue(admin("/received?grep=CMS").contains("code=46"));

        shadowOf(app.getSystemService(TelephonyManager.class)).setImei(IMEI);
        // After the real IMEI is restored, advancing the clock 60 s runs the scheduled retry,
        // which must register with code 200.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(await(() -> admin("/received?grep=REGISTER").contains("code=200"), 10000));
        assertTrue(spoken("设备已就绪"));
    }

    @Test
    public void networkBackRegistersAgain() {
        GQTHelper.getInstance().quit();
        admin("/reset");
        // A connectivity broadcast alone is expected to trigger a registration with expires=60.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(await(() -> admin("/received?grep=REGISTER").contains("expires=60 code=200"), 10000));
    }

    @Test
    public void dispatcherVideoCallOpensAndClosesTheVideoScreen() {
        // A type 2 call from the dispatcher is expected to start VideoCallActivity.
        admin("/call?to=1001&from=2001&type=2");
        Intent video = startedActivity(i -> i.getComponent() != null
                && VideoCallActivity.class.getName().equals(i.getComponent().getClassName()));
        assertNotNull(video);
        // Building the screen from the started intent answers the call and stops the wake-word
        // listener.
        VideoCallActivity screen = Robolectric.buildActivity(VideoCallActivity.class, video).setup().get();
        assertTrue(await(() -> admin("/received?grep=CALL").contains("result=answered"), 5000));
        assertFalse(VoiceWakeuper.getWakeuper().isListening());

        admin("/hangup?to=1001");
        // A hangup from the servers is expected to finish the screen and restart the listener.
        assertTrue(await(screen::isFinishing, 10000));
        assertTrue(VoiceWakeuper.getWakeuper().isListening());
    }

    @Test
    public void p3KeyAndGroupCallTakeTheFloor() {
        // The P3 key is expected to speak a prompt and be granted the floor.
        app.sendBroadcast(new Intent("unipro.hotkey.p3.down"));
        assertTrue(spoken("开始对讲"));
        assertTrue(await(() -> admin("/received?grep=FLOOR").contains("result=granted"), 5000));

        admin("/reset");
        app.sendBroadcast(new Intent("unipro.hotkey.p3.down"));
        // The condition is never true, so this only idles the looper for 3 s.
        await(() -> false, 3000);
        // Counts occurrences of "FLOOR ": "FLOOR a\nFLOOR b" splits into three pieces, so 2.
        assertEquals("the key while holding the floor: one release, one request", 2,
                admin("/received?grep=FLOOR").split("FLOOR ").length - 1);

        // The dispatcher talks and then releases; the device is expected to request the floor
        // again and be granted it.
        admin("/talk?grp=5001&from=2001");
        admin("/reset");
        admin("/release?grp=5001");
        assertTrue("taken again after the dispatcher", await(() -> admin("/received?grep=FLOOR").contains("result=granted"), 5000));

        admin("/endgroupcall?grp=5001");
        admin("/reset");
        assertTrue(admin("/groupcall?grp=5001&from=2001").startsWith("ok"));
        // A new group call is expected to take the floor by itself while AI_AUTO_PTT is on.
        assertTrue("auto PTT at state 2", await(() -> admin("/received?grep=FLOOR").contains("result=granted"), 5000));
        admin("/endgroupcall?grp=5001");
    }

    @Test
    public void paramTextStoresAppliesAndExits() throws IOException {
        String json = "{\"video_ppi\":720,\"video_fps\":15,\"video_bitrate\":256,\"video_gop\":3,\"video_duration\":5,"
                + "\"rec_ppi\":720,\"rec_bitrate\":256,\"rec_duration\":5,\"rec_mode\":2,\"snapshot_period\":30,"
                + "\"snapshot_compress\":0,\"ai_algorithm\":0,\"ai_attendance\":0,\"ir_night\":0,\"log\":0,"
                + "\"prompt_tone\":1,\"vbr\":0,\"face_capture\":0,\"break_in\":0,\"unmanned\":0,\"smoke_fire\":0,\"auto_ptt\":0}";
        // The PARAM text is expected to store and apply the values, then exit.
        assertTrue(exits(() -> admin("/text?to=1001&from=2001&text=" + encode("PARAM&" + json))));
        assertEquals(720, prefs.getInt("video_ppi", 0));
        // rec_mode 2 is expected as VIDEO_MODE 2, and snapshot_period 30 as 30 × 60 = 1800.
        assertEquals(2, CameraOption.VIDEO_MODE);
        assertEquals(30 * 60, CameraOption.PHOTO_CYCLE);
        assertEquals(0, CameraOption.AI_AUTO_PTT);
    }

    @Test
    public void factoryTestBroadcastExits() {
        // The factory-test broadcast is expected to exit and set LED colour 1.
        assertTrue(exits(() -> app.sendBroadcast(new Intent("unipro.start.factorytest"))));
        assertTrue(ledBroadcast(1));
    }

    @Test
    public void previewFailuresRestartThenReboot() {
        // At 5 restarts a failed preview is expected to reset the counter to 0 and send a reboot
        // broadcast.
        prefs.edit().putInt("Restart_the_number", 5).commit();
        ui.mStateListener(false);
        assertEquals(0, prefs.getInt("Restart_the_number", -1));
        assertTrue(await(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "unipro.power.reboot".equals(i.getAction())), 5000));

        // At 3 the counter is expected to rise to 4 and the app to exit.
        prefs.edit().putInt("Restart_the_number", 3).commit();
        assertTrue(exits(() -> ui.mStateListener(false)));
        assertEquals(4, prefs.getInt("Restart_the_number", 0));
    }

    @Test
    public void factoryButtonStartsTheFactoryAppAndExits() {
        // This button is expected to start an activity in the factory test package, then exit.
        assertTrue(exits(() -> activity.findViewById(R.id.btn_swapCamera).performClick()));
        assertNotNull(startedActivity(i -> i.getComponent() != null
                && "com.android.factorytest".equals(i.getComponent().getPackageName())));
    }
}
