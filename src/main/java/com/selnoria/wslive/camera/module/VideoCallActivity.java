/*
 * Shows a video call on two surfaces, with the local preview on top and the far end below, and
 * starts video on the call engine only once both surfaces exist. A shared surface counter and a
 * started flag decide when startVideo runs. A hangup broadcast and onDestroy both stop video, and
 * the flag makes sure only the first of them calls stopVideo.
 */
package com.selnoria.wslive.camera.module;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.aldarex.helper.GQTHelper;
import com.selnoria.camera.R;
import com.selnoria.wslive.camera.utils.PhoneStateUtils;

/**
 * 视频通话：本机画面和对方画面
 */
public class VideoCallActivity extends Activity {

    private SurfaceView selfView;
    private SurfaceView otherView;
    /**
     * Counts surfaces that have been created and not yet destroyed; both holders share one
     * callback, so the count runs from 0 to 2.
     */
    private int surfacesReady;
    private boolean started;

    private final BroadcastReceiver hangupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PhoneStateUtils.makeLog("接听", "视频通话挂断");
            // Clearing started here stops onDestroy from calling stopVideo a second time after
            // finish.
            started = false;
            GQTHelper.getInstance().getCallEngine().stopVideo();
            finish();
        }
    };

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfacesReady++;
            // Example: the self view's surface makes the count 1, the other's makes it 2, and
            // video starts. If one surface is destroyed and re-created, the count goes to 1 and
            // back to 2, but started is still true, so startVideo is not called again.
            if (surfacesReady == 2 && !started) {
                started = true;
                PhoneStateUtils.makeLog("接听", "开始视频");
                GQTHelper.getInstance().getCallEngine().startVideo(selfView, otherView.getHolder().getSurface());
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            surfacesReady--;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_call);
        selfView = findViewById(R.id.self_view);
        otherView = findViewById(R.id.other_view);
        // The self view is made a media overlay, so the local preview draws above the other view.
        otherView.setZOrderMediaOverlay(false);
        selfView.setZOrderMediaOverlay(true);
        selfView.getHolder().addCallback(surfaceCallback);
        otherView.getHolder().addCallback(surfaceCallback);
        IntentFilter filter = new IntentFilter("com.ralrebex.hangup");
        // From API 33 a receiver for an app broadcast must say whether it is exported; this one is
        // kept private to the app.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(hangupReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(hangupReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(hangupReceiver);
        if (started) {
            started = false;
            GQTHelper.getInstance().getCallEngine().stopVideo();
        }
        super.onDestroy();
    }
}
