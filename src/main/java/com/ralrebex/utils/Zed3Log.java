/*
 * Writes debug-level log lines; a null message is logged as "null".
 */
package com.ralrebex.utils;

import android.util.Log;

public class Zed3Log {

	public static void debug(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}
}
