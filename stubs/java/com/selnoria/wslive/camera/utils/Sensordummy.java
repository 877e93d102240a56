// Stand-in for the camera board's sensor and motor driver (Sensordummy): the pan and tilt motors' positions in
// steps, the light sensor (its reading is what the launcher sets), and the IR cut: its power and its mode,
// which getLightBrightness reports (1 black-and-white with the IR lamp on, 0 colour).
package com.selnoria.wslive.camera.utils;

import android.util.Log;

public class Sensordummy {

    private static final String TAG = "Sensordummy";
    private static Sensordummy sInstance;

    private int horizontalPosition;
    private int verticalPosition;
    private volatile int lightSensorValue;
    private volatile int lightBrightness;

    private Sensordummy() {
    }

    public static synchronized Sensordummy getIntance() {
        if (sInstance == null) {
            sInstance = new Sensordummy();
        }
        return sInstance;
    }

    public synchronized void setHorizontalStepValue(int steps) {
        horizontalPosition += steps;
        Log.i(TAG, "horizontal motor " + steps + " -> " + horizontalPosition);
    }

    public synchronized void setVerticalStepValue(int steps) {
        verticalPosition += steps;
        Log.i(TAG, "vertical motor " + steps + " -> " + verticalPosition);
    }

    public synchronized void resetAllMotor() {
        horizontalPosition = 0;
        verticalPosition = 0;
        Log.i(TAG, "motors reset");
    }

    public int getLightSensorValue() {
        return lightSensorValue;
    }

    public void setLightSensorValue(int value) {
        lightSensorValue = value;
    }

    public int getLightBrightness() {
        return lightBrightness;
    }

    public void setIrcutBlackAndWhiteMode() {
        lightBrightness = 1;
        Log.i(TAG, "IR cut black and white, IR lamp on");
    }

    public void setIrcutColorMode() {
        lightBrightness = 0;
        Log.i(TAG, "IR cut colour, IR lamp off");
    }

    public synchronized void setIrcutPowerOn() {
        Log.i(TAG, "IR cut power on");
    }

    public synchronized void setIrcutPowerOff() {
        Log.i(TAG, "IR cut power off");
    }
}
