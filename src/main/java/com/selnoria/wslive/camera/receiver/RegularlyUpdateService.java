/*
 * Runs an hourly timer on the main thread that calls UpdateUtils.checkUpdate, which skips any
 * check less than a day after the last one unless it is forced.
 */
package com.selnoria.wslive.camera.receiver;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.selnoria.wslive.camera.update.UpdateUtils;
import com.selnoria.wslive.camera.utils.PhoneStateUtils;

/**
 * 定时检测更新
 */
public class RegularlyUpdateService extends Service {

    private static final long PERIOD = 60 * 60 * 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            PhoneStateUtils.makeLog("UpdateService", "定时检测更新");
            UpdateUtils.checkUpdate();
            // The runnable re-posts itself after each run, so checks repeat every PERIOD until its
            // callbacks are removed.
            handler.postDelayed(this, PERIOD);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removing pending callbacks first means a repeated start command restarts the hour
        // instead of stacking extra timers.
        handler.removeCallbacks(checkRunnable);
        handler.postDelayed(checkRunnable, PERIOD);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(checkRunnable);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
