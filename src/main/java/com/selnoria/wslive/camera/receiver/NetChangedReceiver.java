/*
 * Listens for connectivity broadcasts through one process-wide instance registered on the
 * application context. When the network is up and a user name is set, it asks the SIP engine to
 * register again if it is not registered. registerSelf and unregisterSelf share the static
 * receiver and context, so a second registerSelf does nothing until unregisterSelf has run.
 */
package com.selnoria.wslive.camera.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.aldarex.helper.Constant;
import com.ralrebex.sipua.SipdroidEngine;
import com.ralrebex.sipua.ui.Receiver;
import com.selnoria.wslive.camera.utils.PhoneStateUtils;
import com.selnoria.wslive.camera.utils.StateChecker;

public class NetChangedReceiver extends BroadcastReceiver {

    private static NetChangedReceiver sReceiver;
    private static Context sContext;

    public static void registerSelf(Context context) {
        if (sReceiver != null) {
            return;
        }
        // Using the application context keeps the registration from holding on to the activity
        // that asked for it.
        sContext = context.getApplicationContext();
        sReceiver = new NetChangedReceiver();
        sContext.registerReceiver(sReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static void unregisterSelf() {
        if (sReceiver != null) {
            sContext.unregisterReceiver(sReceiver);
            sReceiver = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        boolean connected = StateChecker.isNetworkAvailable(context);
        PhoneStateUtils.makeLog("dev_user", "网络变化 " + connected);
        if (connected && !TextUtils.isEmpty(Constant.userName)) {
            // Receiver.engine creates and starts an engine if none exists, so a network change can
            // start the engine.
            SipdroidEngine engine = Receiver.engine(context);
            if (!engine.isRegistered(true)) {
                PhoneStateUtils.makeLog("dev_user", "网络恢复，重新注册");
                engine.register();
            }
        }
    }
}
