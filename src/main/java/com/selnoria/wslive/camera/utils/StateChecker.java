/*
 * Computes the platform token on the device from the IMEI and today's date, and tests whether a
 * connected network is present.
 */
package com.selnoria.wslive.camera.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selnoria.wslive.camera.application.CameraApp;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StateChecker {

    /**
     * 平台接口的令牌：IMEI加当天日期的MD5，本地计算
     */
    public static String getToken() {
        // The token changes whenever the local date changes, since the day is part of the hashed
        // text.
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        String source = PhoneStateUtils.getHandsetInfo(CameraApp.mContext) + day;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(source.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff maps the signed byte to 0..255 so that %02x prints two hex digits; for
                // example, -1 becomes ff. The 16-byte MD5 digest therefore gives 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both a missing ConnectivityManager and a missing active network count as unavailable.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
