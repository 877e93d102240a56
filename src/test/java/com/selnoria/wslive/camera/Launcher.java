/*
 * Runs the camera app as a live device on the host. main hands the IMEI and ICCID to Device
 * through system properties and runs Device's one test with JUnitCore, so all of it happens inside
 * Robolectric's sandbox. Device.run prepares permissions, camera, storage, location providers and
 * SIM identity, and builds LiveActivity. It then loops: it advances the main looper by the host
 * time that passed, prints new speech and app broadcasts, starts activities or services the app
 * asked for, and handles at most one stdin line. A daemon thread moves stdin lines into a queue
 * and adds "quit" at end of input, which ends the loop and the process.
 */
package com.selnoria.wslive.camera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.iflytek.cloud.VoiceWakeuper;
import com.ralrebex.location.OldGpsStatusShadow;
import com.selnoria.camera.R;
import com.selnoria.wslive.camera.module.LiveActivity;
import com.selnoria.wslive.camera.utils.Sensordummy;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import me.lake.librestreaming.ws.StreamLiveCameraView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The host's part of the device: starts CameraApp and LiveActivity under Robolectric with the given IMEI and
 * SIM ICCID, keeps the main looper running in real time, prints the log, what the app speaks and what it
 * broadcasts to the board, and turns lines on standard input into what the device would deliver.
 * usage: Launcher [IMEI [ICCID]]
 */
public final class Launcher {

    /**
     * System property names, not values; main sets them and Device.run reads them inside the
     * sandbox.
     */
    static final String IMEI = "launcher.imei";
    static final String ICCID = "launcher.iccid";

    private Launcher() {
    }

    public static void main(String[] args) {
        // Without arguments these defaults are used for the IMEI and a 20-digit ICCID.
        System.setProperty(IMEI, args.length > 0 ? args[0] : "860000000000001");
        System.setProperty(ICCID, args.length > 1 ? args[1] : "89860000000000000001");
        // Sends Robolectric's log output to stdout, next to the launcher's own lines.
        System.setProperty("robolectric.logging", "stdout");
        // Blocks until Device.run returns, that is until quit or end of input.
        Result result = new JUnitCore().run(Device.class);
        for (Failure f : result.getFailures()) {
            System.out.println("[launcher] " + f.getTrace());
        }
        // Exit code 0 only when the run had no failure; System.exit also ends the stdin reader
        // thread.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Camera.open() as the framework's: null on a device without a camera (Robolectric's opens one always). */
    @Implements(Camera.class)
    public static class NoCameraShadow extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            // Gives camera 0 only while camera(true) has registered camera info; after "camera
            // off", open() returns null.
            return getNumberOfCameras() > 0 ? ShadowCamera.open(0) : null;
        }
    }

    /**
     * Runs the device in the Robolectric sandbox; its one method returns on "quit" or the end of input. Its
     * LocationManager keeps the GpsStatus API, as the camera's does and Robolectric's SDK 35 does not.
     */
    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = {OldGpsStatusShadow.class, NoCameraShadow.class})
    public static class Device {

        // Filled by the reader thread and drained by the main loop, one line per pass.
        private final BlockingQueue<String> input = new LinkedBlockingQueue<>();
        // Identity keys; the value is how many of that engine's spoken texts are already printed.
        private final Map<TextToSpeech, Integer> spoken = new IdentityHashMap<>();
        // The intents the launcher sent itself, matched by identity, so printBroadcasts does not
        // echo them.
        private final Set<Intent> ownBroadcasts = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
        // Screens the app started, in order; the last one counts as the top for tap.
        private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
        private Application app;
        private LiveActivity activity;
        // Index into the shadow's broadcast list up to which entries have been examined.
        private int broadcastsSeen;

        @Test
        public void run() throws Exception {
            app = RuntimeEnvironment.getApplication();
            say("application " + app.getClass().getName());
            grantPermissions();
            camera(true);
            // A relative path, so the sdcard lands under target in the working directory.
            ShadowEnvironment.setExternalStorageDirectory(new File("target/sdcard").getAbsoluteFile().toPath());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(provider, true);
            }
            String imei = System.getProperty(IMEI);
            String iccid = System.getProperty(ICCID);
            // Identity goes to the application's TelephonyManager here and again to the activity's
            // below, in case the activity's context gives a different instance; both happen before
            // setup() runs onCreate.
            giveIdentity(app, imei);
            shadowOf((SubscriptionManager) app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE))
                    .setActiveSubscriptionInfos(ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                            .setId(1).setSimSlotIndex(0).setIccId(iccid).buildSubscriptionInfo());
            say("IMEI " + imei + ", ICCID " + iccid);

            ActivityController<LiveActivity> controller = Robolectric.buildActivity(LiveActivity.class);
            activity = controller.get();
            giveIdentity(activity, imei);
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(provider, true);
            }
            // setup() takes the activity through create, start and resume.
            controller.setup();
            say("LiveActivity up, LiveUI " + (activity.liveUI != null ? "built" : "missing"));

            // The reader starts only once the activity is up, so no command runs against a
            // half-built screen.
            startReader();
            // System.nanoTime and currentTimeMillis read the sandbox's clock here; the host's clock drives it
            Clock host = Clock.systemUTC();
            long last = host.millis();
            while (true) {
                long now = host.millis();
                // Host time since the last pass, never negative if the host clock steps back; e.g.
                // after 35 ms the looper runs everything due in the next 35 ms of sandbox time.
                long ms = Math.max(0, now - last);
                last = now;
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
                printSpoken();
                printBroadcasts();
                startStarted();
                // Waits at most 20 ms for a line, which bounds one pass while stdin is quiet; null
                // just starts the next pass.
                String line = input.poll(20, TimeUnit.MILLISECONDS);
                if (line != null && !handle(line.trim())) {
                    break;
                }
            }
            say("quit");
        }

        private void grantPermissions() throws PackageManager.NameNotFoundException {
            // Takes the manifest's requested permissions (none if it declares none), adds
            // READ_PHONE_STATE, and grants them all at once.
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            List<String> permissions = new ArrayList<>();
            if (info.requestedPermissions != null) {
                permissions.addAll(java.util.Arrays.asList(info.requestedPermissions));
            }
            permissions.add(Manifest.permission.READ_PHONE_STATE);
            shadowOf(app).grantPermissions(permissions.toArray(new String[0]));
        }

        private static void giveIdentity(Context context, String imei) {
            ShadowTelephonyManager tm = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
            // Sets both the plain and the slot-0 forms of IMEI and device id, so either call
            // returns the same number.
            tm.setImei(imei);
            tm.setImei(0, imei);
            tm.setDeviceId(imei);
            tm.setDeviceId(0, imei);
        }

        private void startReader() {
            Thread reader = new Thread("launcher-stdin") {
                @Override
                public void run() {
                    try {
                        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                        // Each stdin line is queued as it is read; end of input or a read error
                        // still queues "quit".
                        for (String line; (line = in.readLine()) != null; ) {
                            input.add(line);
                        }
                    } catch (IOException e) {
                        System.out.println("[launcher] input: " + e);
                    }
                    input.add("quit");
                }
            };
            // Daemon, so a readLine blocked on stdin never keeps the JVM from ending.
            reader.setDaemon(true);
            reader.start();
        }

        /** One input line; false on quit. */
        private boolean handle(String line) {
            if (line.isEmpty()) {
                return true;
            }
            // A missing argument or a bad number throws a RuntimeException, which the catch below
            // reports; the loop then goes on.
            String[] w = line.split("\\s+");
            try {
                switch (w[0]) {
                    case "quit":
                        return false;
                    case "key":
                        broadcast(new Intent("unipro.hotkey.p3.down"));
                        break;
                    case "factory":
                        if (w.length > 1 && "start".equals(w[1])) {
                            broadcast(new Intent("unipro.start.factorytest"));
                        } else if (w.length > 1 && "end".equals(w[1])) {
                            broadcast(new Intent("unipro.end.factorytest"));
                        } else {
                            say("factory start|end");
                        }
                        break;
                    case "light":
                        Sensordummy.getIntance().setLightSensorValue(Integer.parseInt(w[1]));
                        say("light sensor " + w[1]);
                        break;
                    case "wake":
                        // The word runs from where the second word first occurs in the line to the
                        // end, so "wake hello there" gives "hello there".
                        String word = w.length > 1 ? line.substring(line.indexOf(w[1])) : "wakeup";
                        say(VoiceWakeuper.hear(word) ? "heard \"" + word + "\"" : "nobody listens for a wake word");
                        break;
                    case "frame":
                        if (w.length < 2) {
                            StreamLiveCameraView.setFrame(null);
                            say("frame: plain");
                        } else {
                            // Same rule for the file name, so a path with spaces works.
                            setFrame(new File(line.substring(line.indexOf(w[1]))));
                        }
                        break;
                    case "fix":
                        // Argument order is lat, lon, accuracy, then an optional provider, which
                        // is network when omitted.
                        fix(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Float.parseFloat(w[3]),
                                w.length > 4 ? w[4] : LocationManager.NETWORK_PROVIDER);
                        break;
                    case "net":
                        net("on".equals(w[1]));
                        break;
                    case "tap":
                        tap(w[1]);
                        break;
                    case "camera":
                        camera("on".equals(w[1]));
                        break;
                    default:
                        say("unknown: " + line + " (key, factory start|end, light <value>, wake [word], frame [file],"
                                + " fix <lat> <lon> <accuracy> [network|gps], net on|off, tap <view id>, camera off|on, quit)");
                }
            } catch (RuntimeException e) {
                say("bad line \"" + line + "\": " + e);
            }
            return true;
        }

        private void broadcast(Intent intent) {
            // Recorded before sending, so the copy that shows up among the app's broadcasts is
            // skipped.
            ownBroadcasts.add(intent);
            app.sendBroadcast(intent);
            say("sent " + intent.getAction());
        }

        private void setFrame(File file) {
            BufferedImage image;
            try {
                // ImageIO.read gives null when no reader knows the format, hence the check below.
                image = ImageIO.read(file);
            } catch (IOException e) {
                say("frame: cannot read " + file + ": " + e);
                return;
            }
            if (image == null) {
                say("frame: not an image: " + file);
                return;
            }
            int width = image.getWidth();
            int height = image.getHeight();
            // ARGB pixels row by row with a scan width of width, in the layout Bitmap.createBitmap
            // takes for ARGB_8888.
            int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
            StreamLiveCameraView.setFrame(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
            say("frame: " + file + " " + width + "x" + height);
        }

        private void fix(double lat, double lon, float accuracy, String provider) {
            Location location = new Location(provider);
            location.setLatitude(lat);
            location.setLongitude(lon);
            location.setAccuracy(accuracy);
            location.setTime(System.currentTimeMillis());
            // Elapsed time is now, unlike the tests' fix(), which moves it an hour each time.
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            LocationManager appLocations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            LocationManager activityLocations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(appLocations).simulateLocation(location);
            // Delivered again only when the activity has its own LocationManager, so a shared one
            // does not get the fix twice.
            if (activityLocations != appLocations) {
                shadowOf(activityLocations).simulateLocation(location);
            }
            say("fix " + provider + " " + lat + "," + lon + " ±" + accuracy + " m");
        }

        private void net(boolean on) {
            // One Wi-Fi NetworkInfo, connected or disconnected, is used for both contexts below.
            NetworkInfo info = on
                    ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                            0, true, NetworkInfo.State.CONNECTED)
                    : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                            ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED);
            for (Context c : new Context[]{app, activity}) {
                ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
                // No active network at all while off.
                shadowOf(cm).setActiveNetworkInfo(on ? info : null);
                shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
                shadowOf(cm).setDefaultNetworkActive(on);
            }
            Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
            intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
            intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on);
            // Sent through broadcast(), so it counts as the launcher's own and is not printed
            // back.
            broadcast(intent);
        }

        /** Clicks the view of that id name on the screen on top. */
        private void tap(String name) {
            // The last started screen that is still open, or LiveActivity when none is.
            Activity top = screens.isEmpty() ? activity : screens.get(screens.size() - 1).get();
            View view;
            try {
                // Looks up the R.id field of that name; an unknown name throws and ends as "no
                // view".
                view = top.findViewById(R.id.class.getField(name).getInt(null));
            } catch (ReflectiveOperationException e) {
                view = null;
            }
            if (view == null) {
                say("tap: no view " + name + " on " + top.getClass().getSimpleName());
            } else {
                say("tap " + name);
                view.performClick();
            }
        }

        /** The device's back camera, or none: then the next Camera.open() gives null. */
        private static void camera(boolean on) {
            // Camera info is cleared first, so off leaves none and on leaves exactly one back
            // camera at index 0.
            ShadowCamera.clearCameraInfo();
            if (on) {
                Camera.CameraInfo back = new Camera.CameraInfo();
                back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
                ShadowCamera.addCameraInfo(0, back);
            }
            say("camera " + (on ? "on" : "off"));
        }

        /** Starts what the app starts: its activities (their surfaces made) and services; others are printed. */
        private void startStarted() throws ClassNotFoundException {
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                // Intents without a component or for another package are only printed.
                if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
                    say("asked to start " + intent);
                    continue;
                }
                ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
                makeSurfaces(screen.get().getWindow().getDecorView());
                screens.add(screen);
                say("started " + intent.getComponent().getShortClassName());
            }
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                // Each service is created and given one start command with flags 0 and start id 1.
                Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
                        .create().startCommand(0, 1);
                say("started service " + intent.getComponent().getShortClassName());
            }
            // Screens that are finishing go through pause, stop and destroy and are removed
            // through the iterator while looping.
            for (Iterator<ActivityController<? extends Activity>> it = screens.iterator(); it.hasNext(); ) {
                ActivityController<? extends Activity> screen = it.next();
                if (screen.get().isFinishing()) {
                    screen.pause().stop().destroy();
                    it.remove();
                    say("closed " + screen.get().getClass().getSimpleName());
                }
            }
        }

        // Walks the view tree depth first and calls surfaceCreated on every callback registered
        // with each SurfaceView's fake holder.
        private static void makeSurfaces(View view) {
            if (view instanceof SurfaceView) {
                for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
                    callback.surfaceCreated(((SurfaceView) view).getHolder());
                }
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    makeSurfaces(((ViewGroup) view).getChildAt(i));
                }
            }
        }

        /** The speech engine comes up for each new TextToSpeech (onInit SUCCESS); what they speak is printed. */
        private void printSpoken() {
            // Only the most recent TextToSpeech is checked each pass; a new one is entered with
            // count 0 and its init listener gets SUCCESS once.
            TextToSpeech last = ShadowTextToSpeech.getLastTextToSpeechInstance();
            if (last != null && !spoken.containsKey(last)) {
                spoken.put(last, 0);
                TextToSpeech.OnInitListener listener = shadowOf(last).getOnInitListener();
                if (listener != null) {
                    listener.onInit(TextToSpeech.SUCCESS);
                }
            }
            for (Map.Entry<TextToSpeech, Integer> e : spoken.entrySet()) {
                List<String> texts = shadowOf(e.getKey()).getSpokenTextList();
                // Prints from the saved count onward, then saves the size, so each text is printed
                // once.
                for (int i = e.getValue(); i < texts.size(); i++) {
                    System.out.println("[speak] " + texts.get(i));
                }
                e.setValue(texts.size());
            }
        }

        private void printBroadcasts() {
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            // Only broadcasts added since the last pass are looked at; those without an action,
            // the launcher's own, and those outside the two action prefixes are skipped.
            for (int i = broadcastsSeen; i < sent.size(); i++) {
                Intent intent = sent.get(i);
                String action = intent.getAction();
                if (action == null || ownBroadcasts.contains(intent)
                        || !(action.startsWith("unipro.") || action.startsWith("com.ralrebex."))) {
                    continue;
                }
                StringBuilder line = new StringBuilder("[broadcast] ").append(action);
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    // Extras sorted by key, so a line reads the same each time, e.g. "[broadcast]
                    // action k1=1 k2=x".
                    for (String key : new TreeSet<>(extras.keySet())) {
                        line.append(' ').append(key).append('=').append(extras.get(key));
                    }
                }
                System.out.println(line);
            }
            broadcastsSeen = sent.size();
        }

        private static void say(String text) {
            System.out.println("[launcher] " + text);
        }
    }
}
