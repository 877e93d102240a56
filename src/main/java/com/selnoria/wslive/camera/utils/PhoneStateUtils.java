/*
 * Reads device identity and writes diagnostics. makeLog sends every message to logcat and, when
 * DEBUG is on, also appends it to a dated file on external storage. getHandsetInfo reads the IMEI.
 * getIccid reads the ICCIDs of SIM slots 0 and 1 and stores them under iccid1 and iccid2 in shared
 * preferences. Permission failures in both readers are logged through makeLog rather than thrown,
 * so each still returns or stores empty strings.
 */
package com.selnoria.wslive.camera.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PhoneStateUtils {

    /**
     * 日志是否写入文件
     */
    public static boolean DEBUG;

    /**
     * Logs to logcat at info level on every call; DEBUG is a static boolean that starts false, so
     * file output stays off until something sets it.
     */
    public static void makeLog(String tag, String msg) {
        Log.i(tag, msg);
        if (DEBUG) {
            writeLogFile(tag, msg);
        }
    }

    /**
     * Synchronized so that concurrent callers append whole lines one after another. The same Date
     * feeds both the file name and the line stamp, so a line written just after midnight lands in
     * the file of its own day.
     */
    private static synchronized void writeLogFile(String tag, String msg) {
        Date now = new Date();
        File dir = new File(Environment.getExternalStorageDirectory(), "WSLive" + File.separator + "Log");
        // If the folder is missing and cannot be created, the message is dropped without any
        // report.
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }
        File file = new File(dir, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now) + ".txt");
        String line = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now) + " " + tag + ": " + msg + "\n";
        // Append mode keeps the day's earlier lines; a write failure is only logged to logcat,
        // never thrown.
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(line.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e("PhoneStateUtils", "写日志失败 " + e);
        }
    }

    /**
     * 获取IMEI
     */
    public static String getHandsetInfo(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = null;
        try {
            // getImei exists from API 26; older releases fall back to getDeviceId.
            if (Build.VERSION.SDK_INT >= 26) {
                imei = tm.getImei();
            } else {
                imei = tm.getDeviceId();
            }
        } catch (SecurityException e) {
            makeLog("dev_user", "获取IMEI失败 " + e);
        }
        // Never returns null, because a missing IMEI becomes an empty string.
        return imei == null ? "" : imei;
    }

    /**
     * 获取两张SIM卡的ICCID并保存
     */
    public static void getIccid(Context context) {
        String iccid1 = "";
        String iccid2 = "";
        try {
            SubscriptionManager sm = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            List<SubscriptionInfo> infos = sm.getActiveSubscriptionInfoList();
            if (infos != null) {
                // Slot 0 fills iccid1 and slot 1 fills iccid2; other slots are ignored, and a slot
                // that is not listed keeps its empty default.
                for (SubscriptionInfo info : infos) {
                    String iccid = info.getIccId() == null ? "" : info.getIccId();
                    if (info.getSimSlotIndex() == 0) {
                        iccid1 = iccid;
                    } else if (info.getSimSlotIndex() == 1) {
                        iccid2 = iccid;
                    }
                }
            }
        } catch (SecurityException e) {
            makeLog("dev_user", "获取ICCID失败 " + e);
        }
        makeLog("dev_user", "iccid1 " + iccid1 + " iccid2 " + iccid2);
        SharedPreferences.Editor editor = context.getSharedPreferences("com.selnoria.camera_preferences", Context.MODE_PRIVATE).edit();
        editor.putString("iccid1", iccid1);
        editor.putString("iccid2", iccid2);
        // commit writes synchronously, so both values are stored before the method returns; empty
        // strings are saved too and overwrite earlier values.
        editor.commit();
    }
}
