/*
 * Checks a server for a newer app build and installs it. checkUpdate tests a forced flag, a
 * one-day interval, a user right and a server address from preferences. A worker thread then reads
 * a properties file from port 8090, compares its version with the installed versionCode, downloads
 * the package and broadcasts its path. The receiver set up by registerReceiver turns that
 * broadcast into an install intent, so it must be registered for a download to reach the
 * installer. The static flags are shared between the synchronized checkUpdate and the worker
 * thread.
 */
package com.selnoria.wslive.camera.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.selnoria.wslive.camera.application.CameraApp;
import com.selnoria.wslive.camera.utils.PhoneStateUtils;
import com.selnoria.wslive.camera.utils.StatusBarUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * 升级检测：服务器8090端口的版本信息，新版本则下载安装包并交给安装程序
 */
public class UpdateUtils {

    private static final String ACTION_DOWNLOADED = "com.selnoria.camera.UPDATE_DOWNLOADED";
    private static final long CHECK_INTERVAL = 24 * 60 * 60 * 1000L;

    /**
     * Set by setNowCheck to skip the one-day wait once; checkUpdate clears it when a call gets
     * past the first test.
     */
    private static boolean nowCheck;
    /**
     * True while a worker thread runs, so overlapping calls return at once.
     */
    private static boolean checking;
    /**
     * Time the last attempt started; it begins at 0, so the first call always passes the interval
     * test.
     */
    private static long lastCheck;
    private static BroadcastReceiver downloadedReceiver;

    /**
     * 下载完成后交给安装程序
     */
    public static synchronized void registerReceiver() {
        // Registers at most once per process; later calls return early.
        if (downloadedReceiver != null) {
            return;
        }
        downloadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                File apk = new File(intent.getStringExtra("path"));
                PhoneStateUtils.makeLog("UpdateService", "安装 " + apk.getPath());
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                // NEW_TASK is needed because the receiver's context is not an activity.
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(install);
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_DOWNLOADED);
        if (Build.VERSION.SDK_INT >= 33) {
            CameraApp.mContext.registerReceiver(downloadedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            CameraApp.mContext.registerReceiver(downloadedReceiver, filter);
        }
    }

    /**
     * true: 下次checkUpdate立即检测，不论上次检测的时间
     */
    public static void setNowCheck(boolean now) {
        nowCheck = now;
    }

    public static synchronized void checkUpdate() {
        // Example: after an attempt at hour 0, a call at hour 5 returns here unless nowCheck is
        // set, while a call at hour 25 goes on.
        if (checking || (!nowCheck && System.currentTimeMillis() - lastCheck < CHECK_INTERVAL)) {
            return;
        }
        // nowCheck is cleared before the preference checks, so a forced request is used up even
        // when the right or the server is missing.
        nowCheck = false;
        final Context context = CameraApp.mContext;
        SharedPreferences sp = context.getSharedPreferences("com.selnoria.camera_preferences", Context.MODE_PRIVATE);
        final boolean userUpdate = sp.getBoolean("user_update", false);
        final String serverIp = sp.getString("server_ip", "");
        PhoneStateUtils.makeLog("UpdateService", "检测更新 权限" + userUpdate + " 服务器" + serverIp);
        // Without the user_update right or a server_ip nothing runs and lastCheck is left
        // unchanged, so the next call tests again.
        if (!userUpdate || TextUtils.isEmpty(serverIp)) {
            return;
        }
        checking = true;
        // lastCheck is set when the attempt starts, so a failed download still waits a day unless
        // forced.
        lastCheck = System.currentTimeMillis();
        new Thread() {
            @Override
            public void run() {
                try {
                    check(context, "http://" + serverIp + ":8090");
                } catch (IOException | RuntimeException e) {
                    PhoneStateUtils.makeLog("UpdateService", "检测更新失败 " + e);
                } finally {
                    // checking is cleared whatever the outcome, so a failure does not block later
                    // checks.
                    checking = false;
                }
            }
        }.start();
    }

    private static void check(Context context, String base) throws IOException {
        Properties info = new Properties();
        HttpURLConnection conn = open(base + "/update/camera.txt");
        try (InputStream in = conn.getInputStream()) {
            info.load(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
        } finally {
            conn.disconnect();
        }
        // A missing version key counts as 0, which is not above any non-negative installed code; a
        // value that is not a number throws NumberFormatException, which the worker thread catches
        // as a RuntimeException.
        int serverVersion = Integer.parseInt(info.getProperty("version", "0").trim());
        int localVersion;
        try {
            localVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            localVersion = 0;
        }
        PhoneStateUtils.makeLog("UpdateService", "本地版本" + localVersion + " 服务器版本" + serverVersion);
        // Example: a server version of 12 against an installed 11 goes on to download, while 11
        // against 11 stops here.
        if (serverVersion <= localVersion) {
            return;
        }
        File dir = new File(StatusBarUtils.getRecordpath(context), "WSLive" + File.separator + "Update");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("无法创建 " + dir);
        }
        // The file name carries the server version, so version 12 saves as camera_12.apk, and a
        // rerun for the same version overwrites that file.
        File apk = new File(dir, "camera_" + serverVersion + ".apk");
        // The apk property is a path appended to base, with /update/camera.apk as the default.
        conn = open(base + info.getProperty("apk", "/update/camera.apk").trim());
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        } finally {
            conn.disconnect();
        }
        PhoneStateUtils.makeLog("UpdateService", "下载完成 " + apk.getPath());
        Intent done = new Intent(ACTION_DOWNLOADED);
        // setPackage keeps the broadcast inside this app, matching its non-exported receiver.
        done.setPackage(context.getPackageName());
        done.putExtra("path", apk.getPath());
        context.sendBroadcast(done);
    }

    /**
     * Opens a connection with a 10-second connect timeout and a 30-second read timeout; the
     * request goes out when getInputStream is called.
     */
    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        return conn;
    }
}
