/*
 * Keeps the Application in a static field when the process starts and hands it to GQTHelper before
 * any activity is created.
 */
package com.selnoria.wslive.camera.application;

import android.app.Application;
import android.content.Context;

import com.aldarex.helper.GQTHelper;

public class CameraApp extends Application {

    public static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        GQTHelper.getInstance().initAppContext(this);
    }
}
