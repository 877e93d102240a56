/*
 * Keeps fixes waiting to be reported in a SQLite table, one row per fix, keyed by its E_id. A
 * lazily created singleton opens the database on the application context. GpsTools inserts each
 * accepted fix, MyHandlerThread reads every row oldest first to report them, and a delete message
 * later removes the sent ones. insert, getAll and delete are synchronized on the instance, so a
 * read never sees a half-finished delete loop.
 */
package com.ralrebex.location;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralrebex.sipua.SipUAApp;
import com.ralrebex.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The fixes waiting to be reported, one row of gps_info each, keyed by E_id.
 */
public class GPSInfoDataBase extends SQLiteOpenHelper {

	private static final String TAG = "GPSInfoDataBase";
	private static final String DB_NAME = "gps_info.db";
	private static final int DB_VERSION = 1;

	static GPSInfoDataBase sInstance;

	public static synchronized GPSInfoDataBase getInstance() {
		if (sInstance == null) {
			sInstance = new GPSInfoDataBase(SipUAApp.getAppContext());
		}
		return sInstance;
	}

	private GPSInfoDataBase(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// E_id is the primary key; inserting a duplicate makes SQLiteDatabase.insert return -1
		// instead of throwing, and the stored row stays as it was.
		db.execSQL("CREATE TABLE gps_info (E_id TEXT PRIMARY KEY, longitude REAL, latitude REAL, time INTEGER, speed REAL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops every pending fix before recreating the table.
		db.execSQL("DROP TABLE IF EXISTS gps_info");
		onCreate(db);
	}

	public synchronized void insert(GpsInfo info) {
		ContentValues values = new ContentValues();
		values.put("E_id", info.E_id);
		values.put("longitude", info.longitude);
		values.put("latitude", info.latitude);
		values.put("time", info.time);
		values.put("speed", info.speed);
		// The returned row id is not checked, so the log line appears even when the insert failed.
		getWritableDatabase().insert("gps_info", null, values);
		LogUtil.makeLog(TAG, "insert " + info);
	}

	public synchronized List<GpsInfo> getAll() {
		List<GpsInfo> list = new ArrayList<GpsInfo>();
		// Ordered by time, so the oldest fix comes first; an empty table gives an empty list.
		Cursor cursor = getReadableDatabase().query("gps_info", null, null, null, null, null, "time");
		try {
			while (cursor.moveToNext()) {
				GpsInfo info = new GpsInfo();
				info.E_id = cursor.getString(cursor.getColumnIndexOrThrow("E_id"));
				info.longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
				info.latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
				info.time = cursor.getLong(cursor.getColumnIndexOrThrow("time"));
				info.speed = cursor.getFloat(cursor.getColumnIndexOrThrow("speed"));
				list.add(info);
			}
		} finally {
			// The cursor is closed even when a column lookup throws.
			cursor.close();
		}
		return list;
	}

	/**
	 * Null entries are skipped.
	 */
	public synchronized void delete(String[] E_ids) {
		SQLiteDatabase db = getWritableDatabase();
		// Each id is deleted on its own; an id with no row deletes nothing.
		for (String E_id : E_ids) {
			if (E_id != null) {
				db.delete("gps_info", "E_id = ?", new String[] { E_id });
				LogUtil.makeLog(TAG, "delete " + E_id);
			}
		}
	}
}
