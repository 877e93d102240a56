/*
 * Holds camera settings as mutable static fields that other code reads directly; three of them
 * start from shared preferences when the class loads, and the rest start from hard-coded values.
 * setParam re-reads the "com.selnoria.camera_preferences" file after CameraInterface.getParam
 * saves server values, overwrites each field and switches PhoneStateUtils.DEBUG from the log
 * setting.
 */
package com.selnoria.wslive.camera.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.selnoria.wslive.camera.application.CameraApp;

public class  CameraOption {

    public static int AISWITCH = 1;  //AI开关

    /**
     * Read when the class first loads, so CameraApp.mContext must already be set or class
     * initialisation fails.
     */
    public static int VIDEO_MODE = CameraApp.mContext.getSharedPreferences("com.selnoria.camera_preferences",Context.MODE_PRIVATE).getInt("rec_mode",1);

    /**
     * Matches setParam's default: a missing snapshot period of 60 times 60 gives 3600.
     */
    public static int PHOTO_CYCLE = 3600;

    public static int PHOTO_PRESSION_RATIO = 2;

    public static int AI_CHCEKING_SWITE = 1;

    public static int AI_AUTO_PTT = 1;

    public static int AI_PROMPT_TONR = 2;

    public static int AI_VBR = 1;

    public static int AI_FACE_CAPTURE = 1;

    public static int AI_BREAK_IN = 1;

    public static int AI_UNMANNE = 1;

    public static int AI_SMOKE_FIRE = 1;

    public static int CAMERA_INFRARED_SWITE = CameraApp.mContext.getSharedPreferences("com.selnoria.camera_preferences", Context.MODE_PRIVATE).getInt("ir_night", 1);

    public static int CAMERA_LOG_SWITE = CameraApp.mContext.getSharedPreferences("com.selnoria.camera_preferences", Context.MODE_PRIVATE).getInt("log", 0);

    public static int VIDEO_RESOULUTION = 1080;

    public static int VIDEO_SHICHANG = 10;

    public static int VIDEO_BITRATE = 512;

    public static int VIDEO_IFRAME = 6;

    public static int VIDEO_FRAME = 25;

    public static void setParam() {
        PhoneStateUtils.makeLog("参数", "开始设置参数");
        int videoPpi ,videoFps ,videoBitrate ,videoGop ,videoDuration ,
                recMode ,snapshotPeriod ,snapshotCompress ,aiAlgorithm ,aiAttendance ,
                irNight ,log ,promptTone ,vbr ,faceCapture ,breakIn ,unmanned ,smokeFire ,autoPtt  ;


        SharedPreferences preferences = CameraApp.mContext.getSharedPreferences("com.selnoria.camera_preferences",
                Context.MODE_PRIVATE);
        // Missing keys fall back to these defaults, which mostly match the field initializers but
        // not all: snapshot_compress defaults to 1 against PHOTO_PRESSION_RATIO's 2, and
        // ai_attendance to 0 against AI_CHCEKING_SWITE's 1.
        videoPpi =   preferences.getInt("video_ppi",1080);
        videoFps =   preferences.getInt("video_fps",25);
        videoBitrate =   preferences.getInt("video_bitrate",512);
        videoGop =   preferences.getInt("video_gop",6);
        videoDuration =   preferences.getInt("video_duration",10);
        recMode =   preferences.getInt("rec_mode",1);
        snapshotPeriod =   preferences.getInt("sintnapshot_period",60);
        snapshotCompress =   preferences.getInt("snapshot_compress",1);
        aiAlgorithm =   preferences.getInt("ai_algorithm",1);
        aiAttendance =   preferences.getInt("ai_attendance",0);
        irNight =   preferences.getInt("ir_night",1);
        log =   preferences.getInt("log",0);
        promptTone =   preferences.getInt("prompt_tone",2);
        vbr =   preferences.getInt("vbr",1);
        faceCapture =   preferences.getInt("face_capture",1);
        breakIn =   preferences.getInt("break_in",1);
        unmanned =   preferences.getInt("unmanned",1);
        smokeFire =   preferences.getInt("smoke_fire",1);
        autoPtt =   preferences.getInt("auto_ptt",1);


        AISWITCH = aiAlgorithm;
        VIDEO_MODE = recMode;
        // The stored period is multiplied by 60; for example, 5 becomes 300.
        PHOTO_CYCLE = snapshotPeriod * 60;
        PHOTO_PRESSION_RATIO = snapshotCompress;
        AI_AUTO_PTT = autoPtt;
        AI_CHCEKING_SWITE = aiAttendance;
        CAMERA_INFRARED_SWITE = irNight;
        CAMERA_LOG_SWITE = log;
        VIDEO_RESOULUTION = videoPpi;
        VIDEO_BITRATE = videoBitrate;
        VIDEO_SHICHANG = videoDuration;
        VIDEO_IFRAME = videoGop;
        VIDEO_FRAME = videoFps;
        AI_PROMPT_TONR = promptTone;
        AI_VBR = vbr;
        AI_FACE_CAPTURE = faceCapture;
        AI_BREAK_IN = breakIn;
        AI_UNMANNE = unmanned;
        AI_SMOKE_FIRE = smokeFire;
        // Only a log value of exactly 1 turns debug logging on; 0 or any other number turns it
        // off.
        PhoneStateUtils.DEBUG = (CAMERA_LOG_SWITE == 1);
        PhoneStateUtils.makeLog("参数", "设置参数成功");

    }



}
