package com.ralrebex.net.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public class NetChecker {

	/**
	 * @param showToast tell the user when there is no network
	 * @return whether a network is connected
	 */
	public static boolean check(Context context, boolean showToast) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		boolean connected = info != null && info.isConnected();
		if (!connected && showToast) {
			Toast.makeText(context, "网络不可用", Toast.LENGTH_SHORT).show();
		}
		return connected;
	}
}
