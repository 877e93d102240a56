/*
 * Helpers for recordings and pictures on external storage. They build date strings and parse
 * finished recordings named start-end.mp4. They also build the day's index as JSON and find the
 * file that covers a given second. Further helpers encode and save Bitmaps, bring an activity to
 * the front and report free space. listRecords is the shared parser behind getFileName and
 * getName, and both rescan the folder on each call.
 */
package com.selnoria.wslive.camera.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.StatFs;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class StatusBarUtils {

    /**
     * time is in milliseconds, as Date(long) expects, and the result uses the device time zone.
     */
    public static String stampToDate(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
    }

    /**
     * 录像所在的日期文件夹名
     */
    public static String stampToDatestr(long time) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(time));
    }

    /**
     * Ignores context and returns the external storage root.
     */
    public static String getRecordpath(Context context) {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * 已录完的视频：开始秒-结束秒.mp4
     */
    private static List<long[]> listRecords(String dir) {
        List<long[]> records = new ArrayList<>();
        String[] names = new File(dir).list();
        // File.list gives null when the folder is missing or unreadable; that case yields an empty
        // list.
        if (names == null) {
            return records;
        }
        for (String name : names) {
            if (!name.endsWith(".mp4")) {
                continue;
            }
            // Strips the four-character .mp4 suffix and splits on '-', so 120-300.mp4 gives [120,
            // 300]. Names with any other number of dashes, such as one with a leading minus, are
            // skipped.
            String[] parts = name.substring(0, name.length() - 4).split("-");
            if (parts.length != 2) {
                continue;
            }
            // Non-numeric parts are logged and that file is skipped, instead of failing the whole
            // scan.
            try {
                records.add(new long[]{Long.parseLong(parts[0]), Long.parseLong(parts[1])});
            } catch (NumberFormatException e) {
                PhoneStateUtils.makeLog("路径", "文件名无法解析 " + name);
            }
        }
        // Sorting by start ascending keeps the index and the getName search in time order.
        Collections.sort(records, new Comparator<long[]>() {
            @Override
            public int compare(long[] a, long[] b) {
                return Long.compare(a[0], b[0]);
            }
        });
        return records;
    }

    /**
     * 当天录像索引，JSON数组，每项开始和结束的秒数；无录像返回""
     */
    public static String getFileName(String dir) {
        List<long[]> records = listRecords(dir);
        if (records.isEmpty()) {
            return "";
        }
        JSONArray array = new JSONArray();
        try {
            for (long[] r : records) {
                JSONObject item = new JSONObject();
                // Start and end are stored as strings, giving for example
                // [{"start":"120","end":"300"}].
                item.put("start", String.valueOf(r[0]));
                item.put("end", String.valueOf(r[1]));
                array.put(item);
            }
        } catch (JSONException e) {
            return "";
        }
        return array.toString();
    }

    /**
     * 包含该秒的录像文件名，无则""
     */
    public static String getName(String dir, String time) {
        long t;
        try {
            t = Long.parseLong(time);
        } catch (NumberFormatException e) {
            return "";
        }
        for (long[] r : listRecords(dir)) {
            // Both ends are inclusive, so time 150 or 300 matches 120-300.mp4 and returns that
            // name; when files overlap, the earliest start wins.
            if (r[0] <= t && t <= r[1]) {
                return r[0] + "-" + r[1] + ".mp4";
            }
        }
        return "";
    }

    public static String bitmaptoString(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // NO_WRAP keeps the Base64 text on one line with no newline characters.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public static void saveBitmapFile(Bitmap bitmap, Context context) {
        File dir = new File(getRecordpath(context), "WSLive" + File.separator + "Picture");
        if (!dir.exists() && !dir.mkdirs()) {
            PhoneStateUtils.makeLog("dev_user", "无法创建图片目录");
            return;
        }
        // The file name is the save time in milliseconds plus .jpg, written at full JPEG quality.
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            PhoneStateUtils.makeLog("dev_user", "截图已保存 " + file.getPath());
        } catch (IOException e) {
            PhoneStateUtils.makeLog("dev_user", "截图保存失败 " + e);
        }
    }

    public static void moveToFront(String packageName, String className, Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(packageName, className);
        // NEW_TASK allows starting from a non-activity context; REORDER_TO_FRONT brings an
        // existing instance forward instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            PhoneStateUtils.makeLog("dev_user", "无法打开 " + className);
        }
    }

    /**
     * 外部存储可用空间，MB
     */
    public static long getSDFreeSize() {
        StatFs sf = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Free bytes are divided by 1024 twice and rounded down: 1000 blocks of 4096 bytes is
        // 4096000 bytes, which gives 3 MB.
        return sf.getAvailableBlocksLong() * sf.getBlockSizeLong() / 1024 / 1024;
    }
}
