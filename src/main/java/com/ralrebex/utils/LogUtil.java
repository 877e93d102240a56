/*
 * Writes info-level log lines; String.valueOf turns a null message into "null".
 */
package com.ralrebex.utils;

import android.util.Log;

public class LogUtil {

	public static void makeLog(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}
}
