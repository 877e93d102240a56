package com.selnoria.wslive.camera.application;

import android.content.Context;

import com.aldarex.helper.GQTHelper;
import com.ralrebex.sipua.SipUAApp;

public class CameraApp extends SipUAApp {

    public static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        GQTHelper.getInstance().initAppContext(this);
    }
}
