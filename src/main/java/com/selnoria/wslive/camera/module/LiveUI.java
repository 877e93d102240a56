/*
 * Runs an unattended camera device from one object tied to the hosting LiveActivity. It connects
 * the on-screen buttons, a voice wake-up engine, the SIP register, call and group engines, a
 * push-stream camera view, a pull-stream player and an on-device YOLOv5 detector. A loop re-posted
 * every 5 s on a background HandlerThread does several jobs: it picks day or night IR mode from
 * the light sensor, starts or stops recording according to CameraOption.VIDEO_MODE, counts down to
 * periodic snapshots and hands screenshots to a second HandlerThread for person, face and
 * smoke/fire detection and alarm upload. Server commands arrive as "&"-separated text on `handler`
 * and drive streaming, PTZ moves, reboots and parameter rewrites. The static flags Sound_off and
 * isvideo are shared by all these paths, so that recording and detection stay idle while a stream
 * or video call is active.
 */
package com.selnoria.wslive.camera.module;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import cn.nodemedia.NodePlayer;

import com.aldarex.bean.GisManager;
import com.aldarex.bean.GroupCallListener;
import com.aldarex.bean.GrpMember;
import com.aldarex.bean.PttGroup;
import com.aldarex.helper.Constant;
import com.aldarex.helper.GQTHelper;
import com.aldarex.helper.GroupEngine;
import com.aldarex.helper.RegisterEngine;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.VoiceWakeuper;
import com.iflytek.cloud.WakeuperListener;
import com.iflytek.cloud.WakeuperResult;
import com.iflytek.cloud.util.ResourceUtil;
import com.selnoria.camera.R;
import com.selnoria.wslive.camera.application.CameraApp;
import com.selnoria.wslive.camera.receiver.MyCallListener;
import com.selnoria.wslive.camera.receiver.NetChangedReceiver;
import com.selnoria.wslive.camera.receiver.RegisterCatcher;
import com.selnoria.wslive.camera.receiver.RegularlyUpdateService;
import com.selnoria.wslive.camera.update.UpdateUtils;
import com.selnoria.wslive.camera.utils.CameraControl;
import com.selnoria.wslive.camera.utils.CameraInterface;
import com.selnoria.wslive.camera.utils.CameraOption;
import com.selnoria.wslive.camera.utils.PhoneStateUtils;
import com.selnoria.wslive.camera.utils.Sensordummy;
import com.selnoria.wslive.camera.utils.ShutdownWhenSpoken;
import com.selnoria.wslive.camera.utils.StateChecker;
import com.selnoria.wslive.camera.utils.StatusBarUtils;
import com.selnoria.wslive.camera.utils.WaterMaskUtil;
import com.selnoria.wslive.camera.utils.WaterMaskView;
import com.selnoria.wslive.camera.utils.YoloV5Ncnn;
import com.selnoria.wslive.camera.utils.messageListener;
import com.ralrebex.customgroup.CustomGroupResult;
import com.ralrebex.sipua.SipUAApp;
import com.ralrebex.sipua.welcome.DeviceInfo;

import java.io.File;
import java.util.List;
import java.util.Locale;

import me.lake.librestreaming.core.listener.RESConnectionListener;
import me.lake.librestreaming.core.listener.RESScreenShotListener;
import me.lake.librestreaming.tools.CameraUtil;
import me.lake.librestreaming.ws.StreamLiveCameraView;
import me.lake.librestreaming.ws.filter.StartPreviewListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements four listener interfaces so that button clicks, stream-view preview results, the
 * messageListener callbacks and group-call events all land in this one object. Most of the group
 * callbacks are left empty; only temporary-call arrival and groupStateChanged act.
 */
public class LiveUI implements View.OnClickListener, messageListener, StartPreviewListener, GroupCallListener {

    /**
     * 语音唤醒是否关闭
     */
    private static boolean Sound_off;
    /**
     * 快照时是否上传日志
     */
    private static boolean isErrorUpdate;
    /**
     * Sent as the last argument of every snapshot upload in mSnapshootRunner. The main loop sets
     * it back to "0" before each scheduled snapshot, and nothing else in this class writes it.
     */
    private static String isSigen = "0";
    /**
     * 是否在视频通话中
     */
    private static boolean isvideo;

    /*---------------------------------------------------------------------------------------*/
    public LiveActivity activity;
    /**
     * Looper thread behind mHandler, which runs the 5-second main loop `runnable`. The thread is
     * started in the constructor before mHandler is built on its looper, and AttendancePhoto first
     * posts the loop about 5 s later.
     */
    private final HandlerThread mHandlerThread;
    /**
     * Looper thread behind mHandler2, which runs mFaceRunner, so YOLOv5 detection and alarm upload
     * run apart from the 5-second loop thread.
     */
    private final HandlerThread handlerThread;

    /**
     * Taken from GQTHelper in the constructor and registered with this object as its listener. The
     * P3 hotkey receiver and groupStateChanged use it to release the floor and then request it
     * again.
     */
    private final GroupEngine groupEngine;
    /**
     * Posts mFaceRunner. exitApp removes any pending detection and sets the field to null.
     */
    private Handler mHandler2;

    /**
     * Wake-up engine shared by all paths. It is stopped (Sound_off = true) when a push stream or a
     * video call starts, and restarted (Sound_off = false) when a call goes idle, a stream closes
     * or the stream countdown ends.
     */
    private VoiceWakeuper mIvws;



    @Override
    public void onTempGrpMemberChanged(List<String> list) {

    }

    @Override
    public void onTempGroupCallState(int state) {

    }

    /**
     * Answers every incoming temporary group call automatically, right after logging the
     * conversation number and the member list. No auto-PTT switch or call state is checked first.
     */
    @Override
    public void onTempGroupCallInComing(String conversationNumber, List<String> numbers) {
        PhoneStateUtils.makeLog("TempGroupCall", "onTempGroupCallInComing" + conversationNumber+numbers);
        GQTHelper.getInstance().getGroupEngine().answerTmpGrpCall();
    }

    /**
     * Regular group-call arrival needs no handling here; talk-floor changes for regular groups go
     * through groupStateChanged instead.
     */
    @Override
    public void onGroupCallInComing(PttGroup pttGroup) {

    }

    @Override
    public void onAllGrpsChanged(List<PttGroup> list) {

    }

    @Override
    public void onCurGrpMemberChanged(PttGroup pttGroup, List<GrpMember> list) {

    }

    @Override
    public void onPttRequestSuccess() {

    }

    @Override
    public void onPttRequestFailed(String code) {

    }

    @Override
    public void onPttReleaseSuccess() {

    }

    @Override
    public void onCustomGroupResultState(CustomGroupResult customGroupResult, int i, String s, List<GrpMember> list) {

    }

    @Override
    public void onGrpChanged(PttGroup pttGroup) {

    }

    /**
     * Holds the P3 hotkey down/up actions and the factory-test start/end actions. It is registered
     * with recv in the constructor, and exitApp unregisters recv again.
     */
    private final IntentFilter mFilter;
    /**
     * Reacts to device broadcasts. A P3 key press runs the auto-PTT sequence, and entering factory
     * test ends the app through exitApp. Leaving factory test is only logged.
     */
    public BroadcastReceiver recv = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs only when CameraOption.AI_AUTO_PTT is 1. It releases the floor, announces the
            // start of talk by voice, blocks the receiving thread for 500 ms and then requests the
            // floor again, so a stale floor is dropped before the new request.
            if (intent.getAction().equalsIgnoreCase("unipro.hotkey.p3.down")) {
                PhoneStateUtils.makeLog("daka", "收到按键打卡广播 自动对讲权限" + CameraOption.AI_AUTO_PTT);
                if (CameraOption.AI_AUTO_PTT == 1) {
                    //先释放请求权
                    Log.e("OnPttKey", "按键先释放话权");
                    groupEngine.makeGroupCall(false);
                    spking("开始对讲");
                    SystemClock.sleep(500);
                    Log.e("OnPttKey", "按键申请话权");
                    groupEngine.makeGroupCall(true);
                }
            }
            // Entering factory mode calls exitApp, which ends the process with System.exit, so
            // nothing after this line in onReceive runs for that action.
            if (intent.getAction().equalsIgnoreCase("unipro.start.factorytest")) {
                PhoneStateUtils.makeLog("dev_user", "进入工厂模式");
                exitApp();
            } else if (intent.getAction().equalsIgnoreCase("unipro.end.factorytest")) {
                PhoneStateUtils.makeLog("dev_user", "退出工厂模式");
            }
        }
    };
    /**
     * Private preference file "com.selnoria.camera_preferences". Several methods also reopen it by
     * name. It holds the ICCID, address parts for watermarks, is_there_anybody,
     * Restart_the_number, server_ip and user_update.
     */
    private final SharedPreferences mSharedPreferences;

    /**
     * Sent to the wake-up engine as the ivw_threshold string "0:" + curThresh, which gives
     * "0:1450" with the default value.
     */
    private int curThresh = 1450;
    /**
     * Passed to the wake-up engine unchanged as its keep_alive parameter.
     */
    private String keep_alive = "1";
    /**
     * Passed to the wake-up engine unchanged as ivw_net_mode.
     */
    private String ivwNetMode = "0";

    //WakeuperListener
    private WakeuperListener mWakeuperListener = new WakeuperListener() {
        // Formats the wake-up result JSON into resultString. optString gives "" for the sst, id,
        // score, bos or eos keys when they are missing. A result that fails to parse stores a
        // fixed error text instead. In both cases, the attendance photo is taken only when
        // CameraOption.AI_CHCEKING_SWITE is 1.
        @Override
        public void onResult(WakeuperResult result) {
            PhoneStateUtils.makeLog("打卡","onResult");

            try {
                String text = result.getResultString();
                JSONObject object;
                object = new JSONObject(text);
                StringBuffer buffer = new StringBuffer();
                buffer.append("【RAW】 "+text)
                        .append("\n")
                        .append("【操作类型】"+ object.optString("sst"))
                        .append("\n")
                        .append("【唤醒词id】"+ object.optString("id"))
                        .append("\n")
                        .append("【得分】" + object.optString("score"))
                        .append("\n")
                        .append("【前端点】" + object.optString("bos"))
                        .append("\n")
                        .append("【尾端点】" + object.optString("eos"));

                resultString =buffer.toString();

            } catch (JSONException e) {
                resultString = "结果解析出错";
                e.printStackTrace();
            }

            PhoneStateUtils.makeLog("打卡","resultString: "+resultString);
            PhoneStateUtils.makeLog("模型","考勤开关"+CameraOption.AI_CHCEKING_SWITE);
            if (CameraOption.AI_CHCEKING_SWITE == 1){
                checkingPhoto();
            }

        }

        // Only logs the error. Listening is not restarted here; the main loop restarts it on its
        // next tick if Sound_off is false and nothing is streaming or in a call.
        @Override
        public void onError(SpeechError error) {
            PhoneStateUtils.makeLog("打卡","resultString11: "+error);

        }

        // Event type 21003 is used only to log the length of the byte array stored under "data".
        // Every other event type is ignored.
        @Override
        public void onEvent(int eventType, int isLast, int arg2, Bundle obj) {

            switch (eventType){
                // 唤醒录音数据
                case 21003:
                    Log.i("打卡","ivw audio length: "+obj.getByteArray("data").length);

                    break;

                default:
                    break;
            }
        }

        // 开始录音
        @Override
        public void onBeginOfSpeech() {

        }

        @Override
        public void onVolumeChanged(int volume){

        }
    };

    //唤醒结果内容
    private String resultString;

    /**
     * 接听相关的handler
     */
    RegisterEngine registerEngine = null;
    /**
     * Receives call-state messages from the MyCallListener that handler registers after a
     * successful SIP registration. It is bound to the looper of the thread that builds this
     * LiveUI. `what` selects the state and arg1 selects the call kind within that state.
     */
    Handler callHander = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Log.e("接听","msg.what"+msg.what);

            switch (msg.what) {
                // For an incoming call, arg1 2 opens VideoCallActivity, arg1 1 sends the accept
                // broadcast, and arg1 4 and 5 only show a toast. Other arg1 values do nothing.
                case 0:
                    if (msg.arg1 == 2) {
                        Log.e("接听","自动接听");

                        Intent intenting = new Intent(activity, VideoCallActivity.class);
                        activity.startActivity(intenting);
                    } else if (msg.arg1 == 1) {

                        activity.sendBroadcast(new Intent("com.ralrebex.accept"));
                    } else if (msg.arg1 == 5) {
                        Toast.makeText(activity, "broadcast incall", Toast.LENGTH_SHORT).show();

                    } else if (msg.arg1 == 4) {
                        Toast.makeText(activity, "conference incall", Toast.LENGTH_SHORT).show();

                    }
                    break;
                // On idle the code broadcasts hang-up and restarts wake-up, and clearing Sound_off
                // and isvideo lets the main loop resume recording and detection. The preview mode
                // is then restored with the same light threshold the main loop uses.
                case 1:
                    Toast.makeText(activity, "state idle", Toast.LENGTH_SHORT).show();
                    activity.sendBroadcast(new Intent("com.ralrebex.hangup"));
                    if (mIvws != null) {
                        mIvws.startListening(mWakeuperListener);
                        Sound_off = false;
                    }
                    isvideo = false;
                    // A light value of 3000000 or more keeps the black-and-white IR mode. Below
                    // that, the preview is restarted in its normal mode.
                    if(Sensordummy.getIntance().getLightSensorValue() >= 3000000){
                        liveCameraView.setIrcutBlackAndWhiteMode();
                    }else{
                        liveCameraView.restartPreview();
                    }

                    CameraControl.sendGreenbroadcast(SipUAApp.mContext, true, false);

                    break;
                case 2:
                    if (msg.arg1 == 2) {
                    } else if (msg.arg1 == 1) {
                    } else if (msg.arg1 == 4) {

                    }

                    break;
                // Wake-up is stopped and Sound_off is set before the call is answered, so the main
                // loop neither restarts listening nor requests recording during the call. Any
                // running recording is stopped after a 500 ms pause, and isvideo is raised.
                case 3:
                    if (mIvws != null) {
                        mIvws.stopListening();
                        Sound_off = true;
                    }

                    SystemClock.sleep(500);
                    if (liveCameraView != null && liveCameraView.isRecord()) {
                        liveCameraView.stopRecord();
                        PhoneStateUtils.makeLog("推流", "视频已成功保存SD卡目录的WSLive文件夹中" + liveCameraView.isRecord());
                    }
                    isvideo = true;
                    // arg1 1 answers with type 1 and arg1 2 answers with type 2. Any other arg1
                    // still marks a call as active but answers nothing.
                    if (msg.arg1 == 1) {
                        GQTHelper.getInstance().getCallEngine().answerCall(1, "");
                    } else if (msg.arg1 == 2) {
                        Log.e("接听","自动接听11111111");
                        GQTHelper.getInstance().getCallEngine().answerCall(2, "");
                    }
                    break;
                // Shows the message text carried in obj, restores the preview mode by light level
                // exactly as for idle, and clears isvideo. Unlike the idle case, it does not
                // restart wake-up.
                case 99:
                    String tst = (String) msg.obj;
                    Toast.makeText(activity, tst, Toast.LENGTH_SHORT).show();
                    if(Sensordummy.getIntance().getLightSensorValue() >= 3000000){
                        liveCameraView.setIrcutBlackAndWhiteMode();
                    }else{
                        liveCameraView.restartPreview();
                    }

                    isvideo = false;
                    break;
            }
        }
    };


    /*---------------------------------------------------------------------------------------*/

    private StreamLiveCameraView liveCameraView;
    /**
     * Pull-stream player given by the activity. Command 4 starts and stops it, the other stop
     * paths stop it, and exitApp releases it.
     */
    private NodePlayer np;
    /**
     * Its Init is called in the constructor with the activity's assets. A failed Init is only
     * logged, and mFaceRunner still calls Detect later.
     */
    private YoloV5Ncnn yolov5ncnn = new YoloV5Ncnn();

    /*---------------------------------------------------------------------------------------*/

    public LiveUI(LiveActivity activity, StreamLiveCameraView liveCameraView, String rtmpUrl, NodePlayer np,
                  VoiceWakeuper mIvw) {
        // The constructor order matters. The fields and the wake-up engine come first. init()
        // binds the buttons and the stream listener. Then the two handler threads are started, the
        // receiver is registered and SIP registration begins. AttendancePhoto comes last, because
        // its timer posts `runnable` on mHandler, which must already exist.
        this.activity = activity;
        this.liveCameraView = liveCameraView;
        this.rtmpUrl = rtmpUrl;
        mIvws = mIvw;

        this.np = np;
        mSharedPreferences = activity.getSharedPreferences("com.selnoria.camera_preferences", Context.MODE_PRIVATE);

        // The ICCID is read only on API level 22 or newer; older devices skip it.
        if (Build.VERSION.SDK_INT >= 22) {
            PhoneStateUtils.getIccid(activity);
        }
        isstraining = false;
        // Registers this object as the preview listener, so preview success or failure reaches
        // mStateListener.
        liveCameraView.setListener(this);
        // Replaces the wake-up argument passed to the constructor with the engine's singleton, so
        // mIvw is used only when getWakeuper returns the same object.
        mIvws = VoiceWakeuper.getWakeuper();
        // When no wake-up engine exists, only a log line is written. Sound_off keeps its previous
        // value, and every later use is guarded by mIvws != null.
        if (mIvws != null) {
            mIvws.setParameter("params", null);
            mIvws.setParameter("ivw_threshold" ,"0:"+ curThresh); //设置门限值
            mIvws.setParameter("sst" , "wakeup");//设置唤醒模式
            mIvws.setParameter("keep_alive" , keep_alive);
            mIvws.setParameter("ivw_net_mode" , ivwNetMode);


            // 设置唤醒资源路径
            mIvws.setParameter("ivw_res_path", getResource());

            //设置唤醒录音保存路径
            mIvws.setParameter( "ivw_audio_path", activity.getExternalFilesDir("msc").getAbsolutePath()  + "/ivw.wav" );
            mIvws.setParameter( "audio_format", "wav" );

            // Listening starts as soon as the parameters are set. Sound_off = false marks wake-up
            // as on for the main loop's checks.
            mIvws.startListening(mWakeuperListener);
            Sound_off = false;
        }else {
            PhoneStateUtils.makeLog("打卡","唤醒未初始化");

        }

        // init() must run before the handler threads start, because it attaches
        // resConnectionListener to liveCameraView and reads views from the activity's layout.
        init();
        mHandlerThread = new HandlerThread("Test");
        mHandlerThread.start();
        handlerThread = new HandlerThread("Test2");
        handlerThread.start();
        // mHandler and mHandler2 are built on the background loopers started just above, so the
        // 5-second loop and detection never run on the thread that built this object.
        mHandler = new Handler(mHandlerThread.getLooper());
        mHandler2 = new Handler(handlerThread.getLooper());
        mFilter = new IntentFilter();
        mFilter.addAction("unipro.hotkey.p3.down");
        mFilter.addAction("unipro.hotkey.p3.up");
        mFilter.addAction("unipro.start.factorytest");
        mFilter.addAction("unipro.end.factorytest");
        // Registered with the four actions in mFilter. exitApp unregisters it, so exitApp must run
        // only once per LiveUI.
        activity.registerReceiver(recv, mFilter);
        registerEngine = GQTHelper.getInstance().getRegisterEngine();
        // Registration outcomes are handed to `handler` through this catcher, which handler then
        // processes as messages 0 and 1.
        rcatcher = new RegisterCatcher(handler);
        groupEngine = GQTHelper.getInstance().getGroupEngine();
        // Makes this object the group engine listener, so groupStateChanged and the temporary-call
        // callbacks fire here.
        groupEngine.regGroupEngineListener(this);
        PhoneStateUtils.makeLog("dev_user", "登录状态" + registerEngine.isRegister());
        /**获取iccid*/
        String iccid1 = mSharedPreferences.getString("iccid1", "");
            // Registers automatically only when not yet registered, using the stored iccid1 ("" if
            // none was saved). A failed attempt is retried every 60 s by handler through
            // RegisterRunnable.
            if (!registerEngine.isRegister()) {
                registerEngine.cmsAutoRegister(activity, rcatcher, "cms.example", PhoneStateUtils.getHandsetInfo(activity), iccid1,
                        "AICamera");
            }
        // Init ncnn
        if (!yolov5ncnn.Init(activity.getAssets())) {
            Log.e("MainActivity", "yolov5ncnn Init failed");
        }

        // Starts the one-time 5-second countdown that posts the first run of the main loop.
        AttendancePhoto();
    }

    //获取识别资源路径
    private String getResource() {
        // Builds an assets resource path "ivw/<ivwResName>.jet". The constructor calls this after
        // field initializers have run, so ivwResName is already set.
        final String resPath = ResourceUtil.generateResourcePath(activity, ResourceUtil.RESOURCE_TYPE.assets, "ivw/"+ivwResName+".jet");
        PhoneStateUtils.makeLog("打卡","resPath: "+resPath);
        return resPath;
    }

    private String ivwResName = "5cfc323c";

    /**
     * 相关UI
     */

    /*--------------------------------------------------------------------------*/
    private Button btnStartStreaming;
    private Button btnStopStreaming;
    private Button btnStartRecord;
    private Button btnStopRecord;
    private Button btnFliter;
    private Button btnStartRecord1;
    private Button btnScreenshot;
    private Button btnMirror;
    /**
     * Background handler that runs `runnable`. It is public and set in the constructor, and
     * exitApp removes the loop and sets the field to null.
     */
    public Handler mHandler;
    private ImageView imageView;
    /**
     * Main command dispatcher, bound to the looper of the thread that builds this object. Message
     * 0 is registration success, 1 is registration failure, 2 is a server text command, 4 and 5
     * start and stop recording, 6 starts the stream countdown, and 7 tears streams down after
     * repeated write errors.
     */
    public Handler handler = new Handler() {
        // Makes sure "device ready" is spoken only once per run of successful registrations. Any
        // failure clears it, so the next success announces again.
        private boolean isbroadcast;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // After registration succeeds, it stores the server address and upgrade permission
                // for the update service, starts update checking, sends the green status
                // broadcast, sets the GIS modes and intervals, registers the call listener that
                // feeds callHander, and requests diagnostic parameters.
                case 0: {//注册成功
                    PhoneStateUtils.makeLog("dev_user", "isbroadcast---" + isbroadcast);
                    if(!isbroadcast) {
                        isbroadcast = true;
                        spking("设备已就绪");
                    }
                    PhoneStateUtils.makeLog("UpdateService", "存储服务器地址" + GQTHelper.getInstance().getServer());
                    PhoneStateUtils.makeLog("UpdateService", "存储用户更新权限" + DeviceInfo.CONFIG_CHECK_UPGRADE);
                    // The update service reads server_ip and user_update from the shared
                    // preference file. commit() writes them synchronously, before
                    // RegularlyUpdateService is started below.
                    SharedPreferences.Editor editor = mSharedPreferences.edit();
                    editor.putString("server_ip", GQTHelper.getInstance().getServer());
                    editor.putBoolean("user_update", DeviceInfo.CONFIG_CHECK_UPGRADE);
                    editor.commit();

                    UpdateUtils.registerReceiver();
                    Intent intent = new Intent(activity, RegularlyUpdateService.class);
                    activity.startService(intent);
                    PhoneStateUtils.makeLog("UpdateService", "启动更新检测");
                    UpdateUtils.setNowCheck(true);
                    UpdateUtils.checkUpdate();
                    // 状态改变，发光
                    CameraControl.sendGreenbroadcast(SipUAApp.mContext, true, false);

                    /**
                     * 设置位置
                     */
                    GisManager.setBaiduMode(2);
                    GisManager.setGisMode(1);
                    GisManager.setPositioningInterval(3600);
                    GisManager.setReportingInterval(3600);
                    /**接听*/
                    GQTHelper.getInstance().getCallEngine().registerCallListener(new MyCallListener(callHander));
                    /**获取诊断指标*/
                    CameraInterface.getParam(StateChecker.getToken(),GQTHelper.getInstance().getUserName());

                    break;
                }
                // Failure code "51" only speaks the account-type message and leaves the engines
                // running. Every other code quits GQTHelper and halts registration before speaking
                // a message chosen by the code. Codes outside 44–50 get the generic failure
                // message.
                case 1:
                    isbroadcast = false;
                    String reason = (String) msg.obj;
                    if ("51".equals(reason)) {
                        spking("账号类型错误,请联系管理员");
                    } else {
                        GQTHelper.getInstance().quit();
                        GQTHelper.getInstance().getRegisterEngine().halt();

                        if ("44".equals(reason)) {
                            spking("网络异常");
                        } else if ("45".equals(reason)) {

                            spking("注册超时");
                        } else if ("46".equals(reason)) {

                            spking("账号不存在,请联系管理员");
                        } else if ("47".equals(reason)) {

                            spking("账号停用,请联系管理员");
                        } else if ("48".equals(reason)) {

                            spking("请求超时");
                        } else if ("49".equals(reason)) {

                            spking("服务器异常");
                        } else if ("50".equals(reason)) {

                            spking("请求参数错误");
                        } else {
                            spking("注册失败");
                        }
                    }

                    PhoneStateUtils.makeLog("dev_user", "登录出错reason::" + reason);

                    // Removing any pending retry first keeps exactly one RegisterRunnable queued.
                    // The retry fires after 1 * 60 * 1000 = 60000 ms, and RegisterRunnable
                    // registers again only if still not registered.
                    if (handler != null) {
                        handler.removeCallbacks(RegisterRunnable);
                        handler.postDelayed(RegisterRunnable, 1 * 60 * 1000);
                    }


                    break;

                // Server text arrives as "TAG&JSON". Tag AISITE carries a single command selected
                // by its "type" field, and any other tag carries a full parameter set in its JSON
                // part.
                case 2:
                    String data = (String) msg.obj;
                    PhoneStateUtils.makeLog("推流", "sip消息msg：" + data);

                    PhoneStateUtils.makeLog("路径", "sip消息msg：" + data);
                    String array[] = data.split("&");
                    if ("AISITE".equals(array[0])) {
                        String json = array[1];
                        String number = "";
                        String uuid = "";
                        String type = "";
                        String move = "";
                        String time = "";
                        // name is a field, not a local. It becomes the push URL for command 3 and
                        // the pull URL for command 4, and onOpenConnectionResult logs it.
                        name = "";
                        // getString throws on the first missing key, and the remaining fields keep
                        // "". For example, JSON without "move" still fills number, uuid and type,
                        // but name and time stay "".
                        try {
                            JSONObject object = new JSONObject(json);
                            number = object.getString("number");
                            uuid = object.getString("uuid");
                            type = object.getString("type");
                            move = object.getString("move");
                            name = object.getString("name");
                            time = object.getString("time");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        PhoneStateUtils.makeLog("dev_user", "type" + type);
                        PhoneStateUtils.makeLog("路径", "type" + type);
                        switch (type) {
                            // Command 1 sends an index of one day's recordings. time is in seconds
                            // and is multiplied by 1000, so "1500" becomes 1500000 ms before it is
                            // formatted into the day-folder name. An empty time leaves datetime
                            // "", which points the path at the Video folder itself.
                            case "1":
                                /**
                                 *视频索引
                                 */
                                File file = null;
                                String json1 = "";
                                String datetime = "";
                                if(!TextUtils.isEmpty(time)){
                                    long lt = Long.parseLong(time);
                                    lt = lt*1000;
                                     datetime = StatusBarUtils.stampToDatestr(lt);
                                    PhoneStateUtils.makeLog("路径","时间. "+datetime);
                                }
                                file = new File(StatusBarUtils.getRecordpath(activity) + File.separator
                                        + "WSLive" + File.separator
                                        + "Video" + File.separator + datetime);
                                PhoneStateUtils.makeLog("路径","路径. "+file.getPath());
                                if (file.exists()) {
                                    json1 = StatusBarUtils.getFileName(file.getPath());
                                    if (!TextUtils.isEmpty(json1)) {
                                        PhoneStateUtils.makeLog("路径","json. "+json1);
                                        final String JosnStr1 = json1;
                                        // The index is sent on a new thread so that the token
                                        // fetch and network call stay off the handler's thread.
                                        // The string is copied into a final local because an
                                        // anonymous class can capture only final variables.
                                        new Thread() {
                                            public void run() {
                                                final String token = StateChecker.getToken();
                                                PhoneStateUtils.makeLog("路径","1token. ");
                                                CameraInterface.sendVideoIndex(token, PhoneStateUtils.getHandsetInfo(activity), JosnStr1);
                                            }
                                        }.start();
                                    }
                                }
                                break;
                            // Command 2 uploads one recording. StatusBarUtils.getName searches the
                            // day folder for a file matching the given seconds timestamp, and an
                            // empty result means no such video. The upload starts only if the
                            // resulting file exists.
                            case "2":
                                /**
                                 * 上传视频
                                 */
                                if(!TextUtils.isEmpty(time)){
                                    long lt = Long.parseLong(time);
                                    lt = lt*1000;
                                    String videoDate = StatusBarUtils.stampToDatestr(lt);
                                    PhoneStateUtils.makeLog("路径","视频路径文件夹"+videoDate);
                                    File file1 = new File(StatusBarUtils.getRecordpath(activity) + File.separator
                                            + "WSLive" + File.separator
                                            + "Video" + File.separator + videoDate);

                                    String fileName = StatusBarUtils.getName(file1.getPath(),time);
                                    if(!"".equals(fileName)){
                                        File file2 = new File(StatusBarUtils.getRecordpath(activity) + File.separator
                                                + "WSLive" + File.separator
                                                + "Video" + File.separator + videoDate + File.separator + fileName);
                                            PhoneStateUtils.makeLog("路径","视频路径. "+file2.getPath());
                                            if(file2.exists()){
                                                new Thread(){
                                                    @Override
                                                    public void run() {
                                                        PhoneStateUtils.makeLog("路径","是否已经在上传"+LiveActivity.isUpload);

                                                        // The check and the set of LiveActivity.isUpload
                                                        // happen under one lock on LiveActivity.class. Two
                                                        // upload commands therefore cannot both pass, and
                                                        // the later one returns without uploading while the
                                                        // flag is still set.
                                                        synchronized (LiveActivity.class) {
                                                            if (LiveActivity.isUpload) {
                                                                return;
                                                            }
                                                            LiveActivity.isUpload = true;
                                                        }
                                                        String token = StateChecker.getToken();
                                                        PhoneStateUtils.makeLog("路径","视频1token. ");
                                                        CameraInterface.sendUploadvideo(token, PhoneStateUtils.getHandsetInfo(activity), file2.getPath(),activity);
                                                    }
                                                }.start();
                                            }
                                    }else {
                                        PhoneStateUtils.makeLog("路径","无此视频");
                                    }
                                }
                                break;
                            // Command 3 controls the push stream. Before either branch, it stops
                            // wake-up and any running recording and sleeps 400 ms. A move of "0"
                            // waits another 400 ms and starts streaming to `name`, but only if not
                            // already streaming.
                            case "3":
                                /**
                                 * 视频推流
                                 */

                                float sensorValue = Sensordummy.getIntance().getLightSensorValue();//光阻值
                                if (mIvws != null) {
                                    mIvws.stopListening();
                                    Sound_off = true;
                                }
                                if (liveCameraView != null && liveCameraView.isRecord()) {
                                    liveCameraView.stopRecord();

                                    PhoneStateUtils.makeLog("推流", "视频已成功保存SD卡目录的WSLive文件夹中" + liveCameraView.isRecord());
                                }
                                SystemClock.sleep(400);
                                if ("0".equals(move)) {
                                    SystemClock.sleep(400);

                                    if (liveCameraView != null && !liveCameraView.isStreaming()) {
                                        CameraControl.sendGreenbroadcast(activity, true, true);


                                        PhoneStateUtils.makeLog("推流", "开始推流");
                                        liveCameraView.startStreaming(name);
                                    }
                                } else {
                                    if (liveCameraView != null && liveCameraView.isStreaming()) {
                                        CameraControl.sendGreenbroadcast(SipUAApp.mContext, true, false);
                                        PhoneStateUtils.makeLog("推流", "推流结束");
                                        liveCameraView.stopStreaming();
                                    }
                                    PhoneStateUtils.makeLog("推流", "拉流结束");
                                    if (np != null && np.isPlaying()) {
                                        np.stop();
                                    }

                                    if (timers != null) {
                                        timers.cancel();
                                    }

                                    if (mIvws != null) {
                                        mIvws.startListening(mWakeuperListener);
                                        Sound_off = false;
                                    }
                                    Setpreset(true);
                                }
                                break;
                            case "4":
                                /*视频拉流*/
                                if ("0".equals(move)) {
                                    Log.i("拉流", "收到拉流");
                                    if (np != null && !np.isPlaying() && !isstraining) {
                                        isstraining = true;
                                        PhoneStateUtils.makeLog("拉流", "开始拉流" + np.isPlaying());
                                        np.setInputUrl(name);
                                        np.start();
                                    }
                                } else {
                                    PhoneStateUtils.makeLog("拉流", "拉流结束");
                                    if (np != null && np.isPlaying()) {
                                        isstraining = false;
                                        np.stop();
                                    }
                                }
                                break;
                            // Command 5 maps move "1" to "4" onto four CameraLogic direction calls
                            // in that order. Any other move value does nothing.
                            case "5":
                                /*云台控制上下左右*/
                                if("1".equals(move)){

                                    CameraLogic.getIntance().cameraVerticalContrary();
                                } else if("2".equals(move)){

                                    CameraLogic.getIntance().cameraVerticalObey();
                                } else if("3".equals(move)){

                                    CameraLogic.getIntance().cameraStandardContrary();
                                } else if("4".equals(move)){

                                    CameraLogic.getIntance().cameraStandardObey();
                                }


                                break;
                            case "6":
                                /*校正*/
                                CameraLogic.getIntance().setY();
                                break;
                            case "7":
                                /*设置预置位*/
                                Setpreset(false);
                                break;
                            // Command 8 reboots. If a push stream is live, it first reports status
                            // "4", which is the value exitApp and onCloseConnectionResult also
                            // send when a stream ends. It then quits SIP, unregisters the network
                            // receiver and waits 1 s before asking CameraLogic to reboot.
                            case "8":
                                /*重启设备*/
                                if (liveCameraView != null && liveCameraView.isStreaming()) {
                                    final String token = StateChecker.getToken();
                                    PhoneStateUtils.makeLog("推流", "重启推流关闭token. ");
                                    CameraInterface.sendStatus(token, PhoneStateUtils.getHandsetInfo(activity), "4");
                                }
                                GQTHelper.getInstance().quit();
                                NetChangedReceiver.unregisterSelf();
                                Log.i("siptrace", "注销成功22");
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                CameraLogic.getIntance().cameraRboot(activity);
                                break;
                            // Command 9 reports device state from stored preferences on a worker
                            // thread. An empty iccid1 or iccid2 is sent as "error". Location
                            // fields are sent as stored, "" when never saved.
                            case "9":
                                /*获取摄像机的状态*/
                                final SharedPreferences mypre = activity.getSharedPreferences("com.selnoria.camera_preferences", Context.MODE_PRIVATE);
                                new Thread(){
                                    public void run() {
                                        final String token = StateChecker.getToken();
                                        PhoneStateUtils.makeLog("dev_user", "1token. ");
                                        final String iccid1 = mypre.getString("iccid1", "");
                                        final String iccid2 = mypre.getString("iccid2", "");
                                        final String imei = PhoneStateUtils.getHandsetInfo(activity);
                                        final String longitude  = mypre.getString("longitude", "");
                                        final String latitude = mypre.getString("latitude", "");
                                        final String city = mypre.getString("city", "");
                                        final String district = mypre.getString("district", "");
                                        CameraInterface.sendCameraStatus(token,imei,longitude,latitude,city,district,
                                                "".equals(iccid1) ? "error" : iccid1, "".equals(iccid2) ? "error" : iccid2);
                                    }
                                }.start();
                                break;
                            // Command 10 stores time as the push duration in minutes. CountDown
                            // reads it back and multiplies it by 60 * 1000, so "10" gives a 600000
                            // ms stream limit.
                            case "10":
                                /*设置推流时长*/
                                SharedPreferences sp = activity.getSharedPreferences("com.selnoria.camera_preferences", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editors = sp.edit();
                                int the_live_time = Integer.parseInt(time);
                                editors.putInt("the_live_time",the_live_time);

                                editors.commit();
                                break;
                        }

                    } else {
                        // The parameter set needs all 22 integer keys. getInt throws on the first
                        // missing or non-integer key, which jumps to the catch before anything is
                        // written, so a partial set never reaches preferences.
                        try {
                            PhoneStateUtils.makeLog("参数","收到参数"+array[1]);
                            JSONObject object = new JSONObject(array[1]);
                            int p = object.getInt("video_ppi");
                            int f = object.getInt("video_fps");
                            int b = object.getInt("video_bitrate");
                            int g = object.getInt("video_gop");
                            int s = object.getInt("video_duration");
                            int rp = object.getInt("rec_ppi");
                            int rb = object.getInt("rec_bitrate");
                            int rs = object.getInt("rec_duration");
                            int rc = object.getInt("rec_mode");
                            int st = object.getInt("snapshot_period");
                            int sy = object.getInt("snapshot_compress");
                            int ai = object.getInt("ai_algorithm");
                            int aa = object.getInt("ai_attendance");
                            int ire = object.getInt("ir_night");
                            int lo = object.getInt("log");
                            int pr = object.getInt("prompt_tone");
                            int vb = object.getInt("vbr");
                            int fa = object.getInt("face_capture");
                            int bi = object.getInt("break_in");
                            int un = object.getInt("unmanned");
                            int smo = object.getInt("smoke_fire");
                            int ptt = object.getInt("auto_ptt");
                            PhoneStateUtils.makeLog("参数","解析完毕");

                            SharedPreferences sps = activity.getSharedPreferences("com.selnoria.camera_preferences", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sps.edit();
                            editor.putInt("video_ppi",p);
                            editor.putInt("video_fps",f);
                            editor.putInt("video_bitrate",b);
                            editor.putInt("video_gop",g);
                            editor.putInt("video_duration",s);
                            editor.putInt("rec_ppi",rp);
                            editor.putInt("rec_bitrate",rb);
                            editor.putInt("rec_duration",rs);
                            editor.putInt("rec_mode",rc);
                            editor.putInt("sintnapshot_period",st);
                            editor.putInt("snapshot_compress",sy);
                            editor.putInt("ai_algorithm",ai);
                            editor.putInt("ai_attendance",aa);
                            editor.putInt("ir_night",ire);
                            editor.putInt("log",lo);
                            editor.putInt("prompt_tone",pr);
                            editor.putInt("vbr",vb);
                            editor.putInt("face_capture",fa);
                            editor.putInt("break_in",bi);
                            editor.putInt("unmanned",un);
                            editor.putInt("smoke_fire",smo);
                            editor.putInt("auto_ptt",ptt);
                            editor.commit();
                            /*赋值参数*/
                            CameraOption.setParam();

                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            exitApp();
                        } catch (Exception e) {
                            PhoneStateUtils.makeLog("参数","异常"+e.toString());

                            e.printStackTrace();
                        }
                    }
                    break;
                // Message 4 starts a recording named by the current time, unless one is already
                // running. This makes the repeated requests from the main loop and
                // Detectioncountdown harmless. A false result is only logged.
                case 4://开始录视频
                    PhoneStateUtils.makeLog("视频秒数时间戳","是否已经在录制视频"+liveCameraView.isRecord());
                    if (liveCameraView != null && !liveCameraView.isRecord()) {
                        PhoneStateUtils.makeLog("视频秒数时间戳","开始录制视频");
                        if(!liveCameraView.startRecord(System.currentTimeMillis())){
                            PhoneStateUtils.makeLog("视频秒数时间戳","录像失败 请检查SK卡");

                        }
                    }
                    break;
                // Message 5 stops recording only if it is running. It is sent at night in
                // VIDEO_MODE 3 and when the two-minute no-person timer ends.
                case 5:
                    if (liveCameraView != null && liveCameraView.isRecord()) {
                        liveCameraView.stopRecord();
                        PhoneStateUtils.makeLog("视频秒数时间戳","视频已成功保存SD卡目录的WSLive文件夹中");
                    }
                    break;
                // Message 6 is sent by onOpenConnectionResult after a successful push connect, so
                // the duration countdown starts only once the stream is really open.
                case 6:
                    CountDown();
                    break;
                // Message 7 is sent after six push write errors. It stops the push and pull
                // streams, cancels the duration timer, returns to preset and sends the green
                // status broadcast. Unlike command 3, it does not restart wake-up here;
                // onCloseConnectionResult does that when the close succeeds.
                case 7:
                    if (liveCameraView != null && liveCameraView.isStreaming()) {
                        PhoneStateUtils.makeLog("推流", "推流结束");
                        liveCameraView.stopStreaming();
                    }

                    if (np != null && np.isPlaying()) {
                        np.stop();
                    }

                    if (timers != null) {
                        timers.cancel();
                    }

                    Setpreset(true);
                    // 状态改变，发光
                    CameraControl.sendGreenbroadcast(SipUAApp.mContext, true, false);
                    break;
            }
        }
    };

    /**注册*/
    RegisterCatcher rcatcher;
    //注册
    public Runnable RegisterRunnable = new Runnable() {

        // Posted by handler 60 s after each registration failure. It tries again only if the
        // engine is still unregistered and reads iccid1 fresh from preferences.
        @Override
        public void run() {
            if (!registerEngine.isRegister()) {
                String iccid1 = mSharedPreferences.getString("iccid1", "");
                registerEngine.cmsAutoRegister(activity, rcatcher, "cms.example", PhoneStateUtils.getHandsetInfo(activity), iccid1,
                        "AICamera");
            }
        }
    };

    /**
     * 每5秒执行一次的主循环
     */
    public Runnable runnable = new Runnable() {

        // launch task
        @Override
        public void run() {
            // Each run is one 5-second tick. SnapshootCount paces snapshots. ReportincidentCount
            // grows only while the smoke/fire report is on hold, and 10 * 12 = 120 ticks (600 s)
            // re-arm it further down.
            SnapshootCount++;
            DetectionCount++;
            if(!Reportincident){
                ReportincidentCount++;
                PhoneStateUtils.makeLog("moxing", "已经" + ReportincidentCount);
            }
            try {
                PhoneStateUtils.makeLog("模型", "模型检测计数" + DetectionCount);
                PhoneStateUtils.makeLog("dev_user","是否正在唤醒"+(mIvws != null && mIvws.isListening()));

                // Restarts wake-up that stopped on its own. This happens only when wake-up is
                // meant to be on (Sound_off false) and no push stream or video call is active.
                if(!Sound_off && liveCameraView!=null && !liveCameraView.isStreaming() && !isvideo && mIvws!=null && !mIvws.isListening()){
                    mIvws.startListening(mWakeuperListener);
                    Sound_off = false;
                }

                int value = Sensordummy.getIntance().getLightSensorValue();//光阻值
                PhoneStateUtils.makeLog("dev_user", "录像模式" + CameraOption.VIDEO_MODE);
                // VIDEO_MODE 2 records continuously. Every idle tick asks for recording 1 s later,
                // and message 4 ignores the request while a recording is already running.
                if(CameraOption.VIDEO_MODE == 2 && liveCameraView!=null && !liveCameraView.isStreaming() && !isvideo && !Sound_off){
                    /**
                     * 持续录像
                     */
                    if(handler != null) {
                        handler.sendEmptyMessageDelayed(4, 1 * 1000);
                    }

                }

                PhoneStateUtils.makeLog("dev_user", "光阻值" + value);

                // A light value of 3000000 or more calls open() and anything lower calls close().
                // Both do nothing unless the infrared switch is 1 and the brightness state differs
                // from the target.
                if (value >= 3000000) {
                       /*open*/
                    open();
                } else {
                    close();
                }

                // Modes 0 and 2 skip this block. Mode 1 runs person detection on every idle tick,
                // day or night. Mode 3 records by day and stops recording at night, each only
                // while idle.
                if(CameraOption.VIDEO_MODE ==  0||CameraOption.VIDEO_MODE ==  2){


                }else{
                    if (value >= 3000000) {
                        PhoneStateUtils.makeLog("dev_user", "value灯光检测黑夜" + value + "状态" + Sensordummy.getIntance().getLightBrightness() + DetectionCount);

                        if(CameraOption.VIDEO_MODE ==  1){
                            PhoneStateUtils.makeLog("推流","夜晚是否推流"+liveCameraView.isStreaming());
                            PhoneStateUtils.makeLog("推流","夜晚是否推流2"+isStreaming);
                            PhoneStateUtils.makeLog("推流","夜晚是否在视频查看"+isvideo);
                            PhoneStateUtils.makeLog("推流","夜晚是否关闭语音唤醒"+Sound_off);
                            if (liveCameraView!=null && !liveCameraView.isStreaming() && !isvideo && !Sound_off) {
                                Humanface();
                            }
                        }else if(CameraOption.VIDEO_MODE ==  3){
                            if(liveCameraView!=null && !liveCameraView.isStreaming() && !isvideo && !Sound_off){
                                /*停止录像*/
                                if(handler != null) {
                                    handler.sendEmptyMessage(5);
                                }
                            }
                        }


                    } else {
                        PhoneStateUtils.makeLog("dev_user", "value灯光检测白天" + value + "状态" + Sensordummy.getIntance().getLightBrightness() + DetectionCount);

                        if(CameraOption.VIDEO_MODE ==  1){
                            PhoneStateUtils.makeLog("推流","白天是否推流"+liveCameraView.isStreaming());
                            PhoneStateUtils.makeLog("推流","白天是否推流2"+isStreaming);
                            PhoneStateUtils.makeLog("推流","白天是否在视频查看"+isvideo);
                            PhoneStateUtils.makeLog("推流","白天是否关闭语音唤醒"+Sound_off);
                            if (liveCameraView!=null && !liveCameraView.isStreaming() && !isvideo && !Sound_off) {
                                Humanface();
                            }
                        }else if(CameraOption.VIDEO_MODE ==  3){
                            if(liveCameraView!=null && !liveCameraView.isStreaming() && !isvideo && !Sound_off) {
                                if(handler != null) {
                                    /*开始录像*/
                                    handler.sendEmptyMessageDelayed(4, 1 * 1000);
                                }

                            }
                        }

                    }
                }

                // Re-arms smoke/fire reporting after 120 ticks on hold, that is 120 × 5 s = 600 s
                // after the last fire report.
                if(ReportincidentCount == 10 * 12){
                    ReportincidentCount = 0;
                    Reportincident = true;
                }
                PhoneStateUtils.makeLog("dev_user", "快照计数SnapshootCount" + SnapshootCount);
                PhoneStateUtils.makeLog("模型","快照上报周期"+CameraOption.PHOTO_CYCLE / 5);
                // A snapshot fires every PHOTO_CYCLE / 5 ticks. A PHOTO_CYCLE of 3600 gives 720
                // ticks of 5 s each, or 3600 s. During a video call the count is reset without a
                // snapshot. A PHOTO_CYCLE under 5 gives 0, so the count always passes it and is
                // reset at 1020 without firing.
                if (SnapshootCount == CameraOption.PHOTO_CYCLE / 5) {
                    SnapshootCount = 0;
                    if (isvideo) {
                    } else {
                        isSigen = "0";
                        // Log upload follows CAMERA_LOG_SWITE again for every scheduled snapshot;
                        // when the switch is 1, the snapshot runner also uploads logs.
                        isErrorUpdate = CameraOption.CAMERA_LOG_SWITE==1?true:false;
                        postDelaySnapshootRunner();
                    }
                }
                // Catches the case where PHOTO_CYCLE was lowered below the current count, which
                // would otherwise never equal it again.
                if (SnapshootCount > CameraOption.PHOTO_CYCLE / 5) {
                    SnapshootCount = 0;
                }
            }catch(Exception e){

                PhoneStateUtils.makeLog("dev_user", "主线程异常"+e.toString());
            }
            // The loop is rescheduled outside the try, so an exception in one tick does not stop
            // it. Removing any pending copy first keeps exactly one chain alive even though
            // AttendancePhoto also posts `runnable`.
            mHandler.removeCallbacks(runnable);
            mHandler.postDelayed(runnable, 5000);

        }
    };

    /**打卡拍照*/
    private void checkingPhoto() {
        // A free size of 0 skips the storage check entirely. Values from 1 to 100 refuse the photo
        // with a toast, and anything larger proceeds.
        if (StatusBarUtils.getSDFreeSize() != 0) {
            if (StatusBarUtils.getSDFreeSize() <= 100) {
                Toast.makeText(SipUAApp.mContext, "存储空间不足", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        try {
            if (liveCameraView != null) {
                // The screenshot result arrives in a callback. The upload runs on a new thread
                // that checks the network first, speaks a waiting message, and sends the frame
                // encoded at quality 50. Without a network, it only speaks a network-error
                // message.
                liveCameraView.takeScreenShot(new RESScreenShotListener() {
                    @Override
                    public void onScreenShotResult(Bitmap bitmap) {
                        /**图片存在*/
                        if (bitmap != null) {
                            PhoneStateUtils.makeLog("dev_user", "考勤拍照成功");
                            new Thread() {
                                public void run() {

                                    if (StateChecker.isNetworkAvailable(activity)) {
                                        spking("身份确认中请稍侯");
                                        final String token = StateChecker.getToken();
                                        PhoneStateUtils.makeLog("dev_user", "1token. ");
                                        CameraInterface.sendCheckPicture(token, PhoneStateUtils.getHandsetInfo(activity), StatusBarUtils.bitmaptoString(bitmap,50));
                                    } else {
                                        spking("网络异常，请检查网络");
                                    }
                                }
                            }.start();
                        } else {
                            PhoneStateUtils.makeLog("dev_user", "考勤拍照失败");
                        }
                    }
                });
            }
        } catch (Exception e) {
            PhoneStateUtils.makeLog("dev_user", "考勤失败重启预览");
        }
    }

    /**
     * Creates a new TextToSpeech for every call. The one-element array lets the init listener
     * reach the instance that is still being constructed. The text is queued with QUEUE_ADD before
     * the language result is checked, so a failed language setting is only logged.
     */
    public void spking(final String text) {
        final TextToSpeech[] tts = new TextToSpeech[1];
        tts[0] = new TextToSpeech(CameraApp.mContext, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int param) {
                if (param == TextToSpeech.SUCCESS) {
                    int result = tts[0].setLanguage(Locale.CHINESE);
                    tts[0].setPitch(1.5f);//方法用来控制音调
                    tts[0].setSpeechRate(1.0f);//方法用来控制语速
                    // Each instance gets its own ShutdownWhenSpoken progress listener, built with
                    // that same instance.
                    tts[0].setOnUtteranceProgressListener(new ShutdownWhenSpoken(tts[0]));
                    tts[0].speak(text, TextToSpeech.QUEUE_ADD, null, "speech");
                    if (result != TextToSpeech.LANG_COUNTRY_AVAILABLE
                            && result != TextToSpeech.LANG_AVAILABLE) {
                        Log.e("TextToSpeech", "TextToSpeech set language error");
                    }
                }
            }
        }, "com.iflytek.speechcloud");
    }

    /**
     * Switches to night mode only when the infrared switch is 1 and getLightBrightness() reports
     * 0. It turns infrared on, sets the CameraLogic pattern to false, sends the status broadcast
     * with false, and puts the view in black-and-white mode.
     */
    private void open() {
        PhoneStateUtils.makeLog("模型","夜视红外开关"+CameraOption.CAMERA_INFRARED_SWITE);
        if(CameraOption.CAMERA_INFRARED_SWITE == 1){
            if (Sensordummy.getIntance().getLightBrightness() == 0) {

                PhoneStateUtils.makeLog("dev_user", "打开红外");
                //打开红外
                CameraControl.sendPIRbroadcast(activity, true);

                CameraLogic.getIntance().settingPattern(false);

                // 状态改变，发光
                CameraControl.sendGreenbroadcast(SipUAApp.mContext, false, false);
                PhoneStateUtils.makeLog("dev_user", "打开黑白模式");
                liveCameraView.setIrcutBlackAndWhiteMode();
            }
        }

    }

    /**
     * Undoes open(): it acts only when the infrared switch is 1 and getLightBrightness() reports
     * 1. It turns infrared off, sets the pattern to true, sends the green status broadcast and
     * puts the view back in colour mode.
     */
    private void close() {
        PhoneStateUtils.makeLog("模型","夜视红外开关"+CameraOption.CAMERA_INFRARED_SWITE);
        if(CameraOption.CAMERA_INFRARED_SWITE == 1) {
            if (Sensordummy.getIntance().getLightBrightness() == 1) {
                PhoneStateUtils.makeLog("dev_user", "关闭红外");
                //关闭红外
                CameraControl.sendPIRbroadcast(activity, false);

                CameraLogic.getIntance().settingPattern(true);

                // 状态改变，发光
                CameraControl.sendGreenbroadcast(SipUAApp.mContext, true, false);
                PhoneStateUtils.makeLog("dev_user", "打开彩色模式");
                liveCameraView.setIrcutColorMode();
            }
        }

    }
    /**
     * Tears everything down and ends the process with System.exit. Runs when factory test starts,
     * after a parameter rewrite, on a preview failure below the limit, and from the factory-test
     * button. A second call would unregister recv again, which Android rejects with
     * IllegalArgumentException, so it must run at most once.
     */
    public void exitApp() {
        if (liveCameraView != null && liveCameraView.isStreaming()) {
            final String token = StateChecker.getToken();
            PhoneStateUtils.makeLog("推流", "退出 ");
            CameraInterface.sendStatus(token, PhoneStateUtils.getHandsetInfo(activity), "4");
        }
        liveCameraView.destroy();
        /*释放np*/
        np.stop();
        np.release();

        /*注销sip*/
        GQTHelper.getInstance().quit();
        NetChangedReceiver.unregisterSelf();

        // 状态改变，发光
        CameraControl.sendRedbroadcast(activity, true, false);

        /*关闭补光灯*/
        CameraLogic.getIntance().settingPattern(true);

        //关闭红外
        CameraControl.sendPIRbroadcast(activity, false);
        /*---------*/
        activity.unregisterReceiver(recv);
        rcatcher.unRegister();

        // Each pending runnable is removed before its handler field is set to null, so no queued
        // detection, registration retry or main-loop tick outlives the shutdown.
        if (mHandler2 != null) {
            mHandler2.removeCallbacks(mFaceRunner);
            mHandler2 = null;
        }

        if (handler != null) {
            handler.removeCallbacks(RegisterRunnable);
            handler = null;
        }

        if (mHandler != null) {
            mHandler.removeCallbacks(runnable);
            mHandler = null;
        }

        // Fetches the wake-up singleton again rather than using the field, so the engine is
        // destroyed even if the field was never set from it.
        mIvws = VoiceWakeuper.getWakeuper();

        if (mIvws != null) {
            // 销毁唤醒对象
            mIvws.destroy();
        }
        activity.sendBroadcast(new Intent("start_foreground_detection"));
        Log.i("siptrace", "注销成功33");
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        CameraApp.mContext.sendBroadcast(new Intent("com.ralrebex.loginout"));
        System.exit(0);
    }


    /**
     * 截图后进行人形检测
     */
    private void Humanface() {
        // Runs only when CameraOption.AISWITCH is 1. The screenshot is stored in mBitmap and
        // mFaceRunner is queued on mHandler2. A newer screenshot overwrites mBitmap and replaces
        // any detection that is still pending.
        PhoneStateUtils.makeLog("moxing", "AI开关" + CameraOption.AISWITCH);
        /**
         * 人脸
         */
        if (CameraOption.AISWITCH == 1) {
            try {
                liveCameraView.takeScreenShot(new RESScreenShotListener() {
                    @Override
                    public void onScreenShotResult(Bitmap mBitmap) {
                        if (mBitmap != null) {
                            PhoneStateUtils.makeLog("moxing", "人脸捕获成功");

                            LiveUI.this.mBitmap = mBitmap;
                            postDelayFaceRunner();
                        } else {
                            PhoneStateUtils.makeLog("moxing", "人脸捕获失败");
                        }
                    }
                });
            } catch (Exception e) {

                PhoneStateUtils.makeLog("dev_user", "人脸捕获失败重启预览");
            }

        }

    }

    /**
     * 初始化考勤拍照只运行一次
     */
    private void AttendancePhoto() {
        // Runs once because of the timerss null check. The 5000 ms countdown ignores its ticks; on
        // finish it posts the main loop 5 s later, so the first tick comes about 10 s after
        // construction.
        PhoneStateUtils.makeLog("dev_user", "开始拍照倒计时");
        if (timerss == null) {
            timerss = new CountDownTimer(5 * 1000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    PhoneStateUtils.makeLog("dev_user", "结束拍照倒计时");
                    PhoneStateUtils.makeLog("dev_user", "开始拍照");
                    mHandler.removeCallbacks(runnable);
                    mHandler.postDelayed(runnable, 5 * 1000);
                    this.cancel();
                }

            };
            timerss.start();
        }
    }

    /**
     * Passes the flag straight to CameraLogic.setLocation. It is called with true after a stream
     * ends and with false for command 7.
     */
    private void Setpreset(boolean flag) {
        CameraLogic.getIntance().setLocation(flag);
    }

    /**
     * Gate for smoke/fire reporting. A report clears it, which holds further reports. The main
     * loop sets it again after 120 ticks.
     */
    private boolean Reportincident = true;
    private int ReportincidentCount = 0;
    boolean issomeone = false;
    /*------------------ai人员识别----------------*/
    int DetectionCount = 0;
    /**
     * 快照上传计数
     */
    int SnapshootCount = 0;
    /**
     * Only removes a queued snapshot; a snapshot that is already running is not affected.
     */
    private void removeSnapshootRunner() {
        if (handler != null) {
            handler.removeCallbacks(mSnapshootRunner);
        }
    }

    /**
     * Despite the name, there is no delay: any queued copy is removed and the snapshot is posted
     * to run immediately on `handler`.
     */
    private void postDelaySnapshootRunner() {
        removeSnapshootRunner();

        handler.post(mSnapshootRunner);
    }

    /**
     * Runs on handler's looper. It takes a screenshot, and on a worker thread stamps a bottom-left
     * watermark with the display name (or the offline text when it is empty), the user name, the
     * address built from district + Street + StreetNumber, and the current time. The result is
     * then uploaded with a seconds timestamp.
     */
    private Runnable mSnapshootRunner = new Runnable() {

        @Override
        public void run() {
            try{
                liveCameraView.takeScreenShot(new RESScreenShotListener() {
                    @Override
                    public void onScreenShotResult(Bitmap bitmap) {
                        /**图片存在*/
                        if (bitmap != null) {
                            if (bitmap == null) {
                                PhoneStateUtils.makeLog("dev_user", "一小时拍照失败");
                            } else {
                                PhoneStateUtils.makeLog("dev_user", "一小时拍照成功");

                                new Thread() {
                                    public void run() {
                                        final String token = StateChecker.getToken();
                                        Log.i("dev_user", "1token. ");
                                        WaterMaskView mWaterMaskView = new WaterMaskView(activity);
                                        String district = mSharedPreferences.getString("district", "");
                                        String street = mSharedPreferences.getString("Street", "");
                                        String streetNumber = mSharedPreferences.getString("StreetNumber", "");

                                        String address = district + street + streetNumber;
                                        mWaterMaskView.setInfoText(TextUtils.isEmpty(Constant.displayname) ? "摄像机离线" : Constant.displayname,
                                                GQTHelper.getInstance().getUserName(), address, StatusBarUtils.stampToDate(System.currentTimeMillis()));
                                        Bitmap waterbitmap = WaterMaskUtil.convertViewToBitmap(mWaterMaskView);
                                        final Bitmap photos = WaterMaskUtil.createWaterMaskLeftBottom(activity, bitmap, waterbitmap, 0, 10);
                                        PhoneStateUtils.makeLog("模型", "快照压缩比" + CameraOption.PHOTO_PRESSION_RATIO);
                                        // PHOTO_PRESSION_RATIO 0 sends quality 100, 1 sends 70,
                                        // and any other value sends 40.
                                        int cPressionRatio = (CameraOption.PHOTO_PRESSION_RATIO==0?100:(CameraOption.PHOTO_PRESSION_RATIO ==1?70:40));
                                        CameraInterface.sendSnapshoottwo(token, PhoneStateUtils.getHandsetInfo(activity)
                                                , System.currentTimeMillis() / 1000 + "", StatusBarUtils.bitmaptoString(photos, cPressionRatio), isSigen);
                                    }
                                }.start();
                            }
                        }

                    }
                });
                // With log upload on, two worker threads run next to the snapshot. One uploads
                // every file in WSLive/Log, and an empty or missing folder uploads nothing. The
                // other uploads exceptions.txt from the external storage folder if it exists.
                if (isErrorUpdate) {
                    new Thread() {
                        public void run() {
                            PhoneStateUtils.DEBUG = false;
                            PhoneStateUtils.makeLog("dev_user", "开始上传日志");
                            File file2 = new File(StatusBarUtils.getRecordpath(CameraApp.mContext) + File.separator
                                    + "WSLive" + File.separator
                                    + "Log");

                            File[] files = file2.listFiles();
                            if (files == null || files.length == 0) {
                                //文件夹为空时不上传
                            } else {
                                for (int i = 0; i < files.length; i++) {
                                    File file = files[i];
                                    File file3 = new File(file2, file.getName());
                                    if (file3.exists()) {
                                        CameraInterface.uploadLog(file3, PhoneStateUtils.getHandsetInfo(activity));
                                    } else {
                                        PhoneStateUtils.makeLog("dev_user", "log文件不存在");
                                    }
                                }
                            }
                        }
                    }.start();

                    new Thread() {
                        public void run() {
                            PhoneStateUtils.makeLog("dev_user", "开始上传异常文件");
                            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "com.selnoria.camera";
                            File folder = new File(path);
                            File file = new File(folder, "exceptions.txt");
                            if (file.exists()) {
                                CameraInterface.uploadLog(file, PhoneStateUtils.getHandsetInfo(activity));
                            } else {
                                PhoneStateUtils.makeLog("dev_user", "异常文件不存在");
                            }
                        }
                    }.start();
                }

            }catch (Exception e){
                PhoneStateUtils.makeLog("dev_user", "一小时拍照异常 重启预览");
            }

        }

    };

    /**
     * Counts detection results with no person or face. It is not reset when a person is seen, so
     * the "left" check runs on every fifth no-person result overall. For example, the pattern
     * none, none, person, none, none, none checks on the last one.
     */
    private int notpersoncount = 0;
    /**
     * Last screenshot from Humanface. mFaceRunner reads it on mHandler2's thread, and a newer
     * screenshot replaces it.
     */
    private Bitmap mBitmap;

    /**
     * Runs detection on mBitmap and builds a JSON array of alarms. The array can hold in_person,
     * out_person and smoke_fire, each included only when that alarm's CameraOption switch is 1.
     * The array is uploaded with a top-left watermark at quality 100 only when it is not empty.
     * Any exception is logged and ends this run.
     */
    private Runnable mFaceRunner = new Runnable() {

        @Override
        public void run() {
            if (mBitmap != null) {
                PhoneStateUtils.makeLog("moxing","开始模型检测"+CameraUtil.stampToDate(System.currentTimeMillis()));
                try {
                    YoloV5Ncnn.Obj[] obj_t = yolov5ncnn.Detect(mBitmap, false);
                    JSONArray jsonArray = new JSONArray();
                    int scores = 0;
                    int isperson = 0;
                    int isfire = 0;
                    int firevalue = 0;
                    if (obj_t.length > 0) {
                        // Objects are scanned in detector order. The first person or face scoring
                        // above 60, or the first smoke or fire scoring above 20 while reporting is
                        // armed, breaks out of the loop, so objects after it are not examined.
                        for (int i = 0; i < obj_t.length; i++) {
                            if ("person".equals(obj_t[i].label)) {
                                String person = obj_t[i].label + " = " + String.format("%.1f", obj_t[i].prob * 100) + "%";
                                PhoneStateUtils.makeLog("moxing",CameraUtil.stampToDate(System.currentTimeMillis())+"检测人形返回人人形结果--"+person);
                                PhoneStateUtils.makeLog("moxing",CameraUtil.stampToDate(System.currentTimeMillis())+"检测人形返回人形面积"+ obj_t[i].x+"————————"+ obj_t[i].y+"————————"+ obj_t[i].w+"————————"+ obj_t[i].h);
                                PhoneStateUtils.makeLog("moxing",CameraUtil.stampToDate(System.currentTimeMillis())+"检测人形返回人人形结果---"+(int)(obj_t[i].prob * 100));
                                // The score is the probability times 100, truncated to an int. A
                                // prob of 0.615 gives 61, which counts, while 0.609 gives 60,
                                // which does not.
                                if ((int)(obj_t[i].prob * 100) > 60) {
                                    scores = (int)(obj_t[i].prob * 100);
                                    isperson = 1;
                                    break;
                                }

                            }
                            if ("face".equals(obj_t[i].label)) {
                                String person = obj_t[i].label + " = " + String.format("%.1f", obj_t[i].prob * 100) + "%";
                                PhoneStateUtils.makeLog("moxing",CameraUtil.stampToDate(System.currentTimeMillis())+"检测人脸返回人脸结果--"+person);
                                PhoneStateUtils.makeLog("moxing",CameraUtil.stampToDate(System.currentTimeMillis())+"检测人脸返回人脸面积"+ obj_t[i].x+"————————"+ obj_t[i].y+"————————"+ obj_t[i].w+"————————"+ obj_t[i].h);
                                PhoneStateUtils.makeLog("moxing",CameraUtil.stampToDate(System.currentTimeMillis())+"检测人脸返回人脸结果---"+(int)(obj_t[i].prob * 100));
                                if ((int)(obj_t[i].prob * 100) > 60) {
                                    scores = (int)(obj_t[i].prob * 100);
                                    isperson = 1;
                                    break;
                                }
                            }
                            if ("smoke".equals(obj_t[i].label) || "fire".equals(obj_t[i].label)) {
                              if(Reportincident){
                                String person = obj_t[i].label + " = " + String.format("%.1f", obj_t[i].prob * 100) + "%";
                                PhoneStateUtils.makeLog("moxing",CameraUtil.stampToDate(System.currentTimeMillis())+"检测烟火返回结果--"+person);
                                PhoneStateUtils.makeLog("moxing",CameraUtil.stampToDate(System.currentTimeMillis())+"检测烟火返回烟火面积"+ obj_t[i].x+"————————"+ obj_t[i].y+"————————"+ obj_t[i].w+"————————"+ obj_t[i].h);
                                PhoneStateUtils.makeLog("moxing",CameraUtil.stampToDate(System.currentTimeMillis())+"检测烟火返回结果---"+(int)(obj_t[i].prob * 100));
                                if ((int)(obj_t[i].prob * 100) > 20) {
                                    Reportincident = false;
                                    firevalue = (int)(obj_t[i].prob * 100);
                                    isfire = 1;
                                    break;
                                } else {
                                    PhoneStateUtils.makeLog("moxing","环境正常");
                                }
                              }else{
                                  PhoneStateUtils.makeLog("moxing","上传间隔限制中");
                              }
                            }
                        }
                        PhoneStateUtils.makeLog("moxing",CameraUtil.stampToDate(System.currentTimeMillis())+"是否有人形---"+(isperson == 1));

                       // is_there_anybody persists the last presence state across runs and
                       // restarts. Only a change produces an alarm: absent to present gives
                       // in_person, and present to absent gives out_person on the fifth no-person
                       // count.
                       boolean flag = mSharedPreferences.getBoolean("is_there_anybody", false);
                        PhoneStateUtils.makeLog("moxing",CameraUtil.stampToDate(System.currentTimeMillis())+"上一次检测的是否有人--"+flag);
                            // Every no-person result calls Detectioncountdown(false), which may
                            // start the two-minute stop-recording timer. A person result calls
                            // Detectioncountdown(true), which cancels that timer and requests
                            // recording.
                            if(isperson == 0){
                                notpersoncount ++;
                                Detectioncountdown(false);
                                if(notpersoncount == 5){
                                    notpersoncount = 0;
                                    /**
                                     * 上次检测人，这次没有人，需要上传
                                     */
                                    if(flag){
                                        PhoneStateUtils.makeLog("moxing",CameraUtil.stampToDate(System.currentTimeMillis())+"保存无人结果--");
                                        SharedPreferences.Editor editor = mSharedPreferences.edit();
                                        editor.putBoolean("is_there_anybody", false);
                                        editor.commit();
                                        PhoneStateUtils.makeLog("moxing","有人到无人告警权限"+CameraOption.AI_UNMANNE);
                                        if(CameraOption.AI_UNMANNE == 1){
                                            PhoneStateUtils.makeLog("moxing","添加无人告警到告警集合");
                                            /**
                                             * 有人到无人
                                             */
                                            JSONObject jsonObject = new JSONObject();
                                            jsonObject.put("alertresult","out_person");
                                            // Objects were found here but none was a person or
                                            // face, and this path reports the left alarm with a
                                            // fixed score of 70.
                                            jsonObject.put("alertscore","70");
                                            jsonArray.put(jsonObject);
                                        }else{
                                            PhoneStateUtils.makeLog("moxing","无现场无人告警权限");
                                        }
                                    }else{
                                        PhoneStateUtils.makeLog("moxing",CameraUtil.stampToDate(System.currentTimeMillis())+"上次检测无人不处理--");
                                    }

                                }
                            }else{
                                Detectioncountdown(true);
                                if(!flag){

                                    PhoneStateUtils.makeLog("moxing",CameraUtil.stampToDate(System.currentTimeMillis())+"保存有人结果--");
                                    SharedPreferences.Editor editor = mSharedPreferences.edit();
                                    editor.putBoolean("is_there_anybody", true);
                                    editor.commit();

                                    PhoneStateUtils.makeLog("moxing","有人闯入告警权限"+CameraOption.AI_BREAK_IN);
                                    if(CameraOption.AI_BREAK_IN == 1){
                                        PhoneStateUtils.makeLog("moxing","添加有人闯入告警到告警集合");
                                        /**
                                         * 有人闯入
                                         */
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("alertresult","in_person");
                                        jsonObject.put("alertscore",String.valueOf(scores));
                                        jsonArray.put(jsonObject);
                                    }else{
                                        PhoneStateUtils.makeLog("moxing","无有人闯入告警权限");
                                    }
                                }else{
                                    PhoneStateUtils.makeLog("moxing",CameraUtil.stampToDate(System.currentTimeMillis())+"上次检测有人不处理--");
                                }
                            }
                        // isfire was set only while Reportincident was true, and setting it
                        // cleared Reportincident. This means at most one smoke_fire alarm per 600
                        // s window.
                        if(isfire ==1){

                            PhoneStateUtils.makeLog("moxing","环境模型检测权限"+CameraOption.AI_SMOKE_FIRE);
                            if(CameraOption.AI_SMOKE_FIRE == 1){
                                PhoneStateUtils.makeLog("moxing","添加烟火告警到告警集合");
                                /**
                                 * 烟火
                                 */
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("alertresult","smoke_fire");
                                jsonObject.put("alertscore",String.valueOf(firevalue));
                                jsonArray.put(jsonObject);
                            }else{
                                PhoneStateUtils.makeLog("moxing","无烟火告警权限");
                            }


                        }

                    } else {
                        /**
                         * 无人
                         */
                        Detectioncountdown(false);
                        // The detector returned no objects at all. The count rules are the same as
                        // above, but the left alarm carries a fixed score of 100.
                        notpersoncount ++;
                        if(notpersoncount == 5){
                            notpersoncount = 0;
                            PhoneStateUtils.makeLog("moxing","无人脸,无烟火");
                            boolean flag = mSharedPreferences.getBoolean("is_there_anybody", false);
                            PhoneStateUtils.makeLog("moxing",CameraUtil.stampToDate(System.currentTimeMillis())+"上一次检测的是否有人**"+flag);
                            if(flag){
                                PhoneStateUtils.makeLog("moxing",CameraUtil.stampToDate(System.currentTimeMillis())+"保存工地无人结果**");
                                SharedPreferences.Editor editor = mSharedPreferences.edit();
                                editor.putBoolean("is_there_anybody", false);
                                editor.commit();
                                PhoneStateUtils.makeLog("moxing","有人到无人告警权限"+CameraOption.AI_UNMANNE);
                                if(CameraOption.AI_UNMANNE == 1){
                                    PhoneStateUtils.makeLog("moxing","添加无人告警到告警集合**");
                                    /**
                                     * 有人到无人
                                     */
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("alertresult","out_person");
                                    jsonObject.put("alertscore","100");
                                    jsonArray.put(jsonObject);
                                }else{
                                    PhoneStateUtils.makeLog("moxing","无现场无人告警权限**");
                                }
                            }else{
                                PhoneStateUtils.makeLog("moxing",CameraUtil.stampToDate(System.currentTimeMillis())+"上次检测无人不处理**");
                            }
                        }

                    }

                    // Keeps the counter in range, because the checks above test only for equality
                    // with 5.
                    if(notpersoncount>5){
                        notpersoncount = 0;
                    }
                    /**
                     * 上传告警
                     */
                    if(jsonArray.length() >0){
                        Log.e("moxing","告警集合--"+jsonArray.toString());
                        PhoneStateUtils.makeLog("moxing",CameraUtil.stampToDate(System.currentTimeMillis())+"开始上报告警");
                        final String token = StateChecker.getToken();
                        PhoneStateUtils.makeLog("moxing", "工地报警事件token");

                        WaterMaskView mWaterMaskView = new WaterMaskView(activity);
                        String district = mSharedPreferences.getString("district", "");
                        String street = mSharedPreferences.getString("Street", "");
                        String streetNumber = mSharedPreferences.getString("StreetNumber", "");

                        String address = district + street + streetNumber;
                        mWaterMaskView.setInfoText(TextUtils.isEmpty(Constant.displayname) ? "摄像机离线" : Constant.displayname,
                                GQTHelper.getInstance().getUserName(), address, StatusBarUtils.stampToDate(System.currentTimeMillis()));
                        Bitmap waterbitmap = WaterMaskUtil.convertViewToBitmap(mWaterMaskView);
                        Bitmap photos = WaterMaskUtil.createWaterMaskLeftTop(activity, mBitmap, waterbitmap, 0, 0);
                        CameraInterface.sendAlarmpicture(token, PhoneStateUtils.getHandsetInfo(activity), StatusBarUtils.bitmaptoString(photos, 100)
                                , System.currentTimeMillis() / 1000 + "", jsonArray.toString());
                    }

                } catch (Exception e) {
                    PhoneStateUtils.makeLog("moxing","模型检测异常-"+e.toString());
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * true cancels the no-person timer and, when neither the view nor the stream flag shows
     * streaming, requests recording 1 s later. false starts a 2 * 60 * 1000 = 120000 ms timer only
     * if recording is running and no timer exists yet. When it finishes, the timer sends message 5
     * to stop recording.
     */
    private void Detectioncountdown(boolean flag){
        if(flag){
            /*模型检测开始有人 关闭倒计时*/
            if(Counttimers != null){
                Counttimers.cancel();
                Counttimers = null;
            }
            PhoneStateUtils.makeLog("视频秒数时间戳","模型检测开始有人");
            /*有人开始录像*/
            if(!liveCameraView.isStreaming() && !isStreaming && handler != null) {
                PhoneStateUtils.makeLog("视频秒数时间戳","模型检测开始有人2222222");
                handler.sendEmptyMessageDelayed(4, 1 * 1000);
            }
        }else{
            /*无人开始倒计时*/
            if(liveCameraView != null && liveCameraView.isRecord() && Counttimers == null){
                PhoneStateUtils.makeLog("模型","模型检测开始无人倒计时");
                Counttimers = new CountDownTimer(2 * 60 * 1000 ,1*1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        PhoneStateUtils.makeLog("模型","倒计时时长"+millisUntilFinished);
                    }

                    @Override
                    public void onFinish() {
                        PhoneStateUtils.makeLog("模型","结束检测无人倒计时");
                        if(handler != null) {
                            /**
                             * 无人员停止录制
                             */
                            handler.sendEmptyMessage(5);
                        }
                        this.cancel();
                        Counttimers = null;
                    }
                };
                Counttimers.start();
            }
        }
    }

    /**
     * Removes only a queued detection; a run already in progress finishes.
     */
    private void removeFaceRunner() {
        if (mHandler2 != null) {
            mHandler2.removeCallbacks(mFaceRunner);
        }
    }

    /**
     * Replaces any queued detection with one for the current mBitmap, which runs immediately on
     * mHandler2.
     */
    private void postDelayFaceRunner() {
        removeFaceRunner();
        mHandler2.post(mFaceRunner);
    }

    /**
     * 倒计时调用
     */
    private void CountDown() {
        //推流开始
        SharedPreferences pre = activity.getSharedPreferences("com.selnoria.camera_preferences", Context.MODE_PRIVATE);
        // The push limit is the_live_time in minutes, and CameraOption.VIDEO_SHICHANG is used when
        // it was never set. A value of 10 gives 10 * 60 * 1000 = 600000 ms. Any earlier countdown
        // is cancelled first, so only one limit applies at a time.
        int timer = pre.getInt("the_live_time", CameraOption.VIDEO_SHICHANG);
        PhoneStateUtils.makeLog("dev_user", "开始推流倒计时");
        if (timers != null) {
            timers.cancel();
        }
        timers = new CountDownTimer(timer * 60 * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            // When the limit expires, the push stream and pull player are stopped, wake-up is
            // restarted if it is not listening, and the green status broadcast is sent.
            @Override
            public void onFinish() {
                PhoneStateUtils.makeLog("dev_user", "结束推流倒计时");
                if (liveCameraView != null && liveCameraView.isStreaming()) {
                    liveCameraView.stopStreaming();
                }
                if (np.isPlaying()) {
                    np.stop();
                }

                if (mIvws != null && !mIvws.isListening()) {
                    mIvws.startListening(mWakeuperListener);
                    Sound_off = false;
                }
                // 状态改变，发光
                CameraControl.sendGreenbroadcast(SipUAApp.mContext, true, false);
                this.cancel();
            }

        };
        timers.start();
    }

    /**
     * The no-person timer from Detectioncountdown. It is null whenever no countdown is running,
     * and that null check prevents a second timer.
     */
    CountDownTimer Counttimers;
    /**
     * 是否正在推流
     */
    private boolean isStreaming = false;
    /**
     * 是否正在拉流中
     */
    public boolean isstraining = false;
    /**
     * The push-duration countdown from CountDown. It is cancelled by command 3 stop, message 7 and
     * each new CountDown.
     */
    private CountDownTimer timers;
    private CountDownTimer timerss;

    /**
     * Counts push write errors across the life of this object. It is reset only when it reaches 6,
     * at which point message 7 tears the streams down.
     */
    private int isCount = 0;
    /**
     * Binds the layout buttons to onClick. The start/stop streaming, filter, screenshot and mirror
     * buttons are hidden at startup, and the image preview hides itself when tapped.
     */
    private void init() {
        btnStartStreaming = activity.findViewById(R.id.btn_startStreaming);
        btnStartStreaming.setVisibility(View.GONE);
        btnStartStreaming.setOnClickListener(this);
        btnStopStreaming = activity.findViewById(R.id.btn_stopStreaming);
        btnStopStreaming.setVisibility(View.GONE);
        btnStopStreaming.setOnClickListener(this);
        btnStartRecord = activity.findViewById(R.id.btn_startRecord);
        btnStartRecord.setOnClickListener(this);
        btnStartRecord1 = activity.findViewById(R.id.btn_startRecord2);
        btnStartRecord1.setOnClickListener(this);
        btnStopRecord = activity.findViewById(R.id.btn_stopRecord);
        btnStopRecord.setOnClickListener(this);
        btnFliter = activity.findViewById(R.id.btn_filter);
        btnFliter.setVisibility(View.GONE);
        btnFliter.setOnClickListener(this);
        btnSwapCamera = activity.findViewById(R.id.btn_swapCamera);
        btnSwapCamera.setOnClickListener(this);
        btnScreenshot = activity.findViewById(R.id.btn_screenshot);
        btnScreenshot.setVisibility(View.GONE);
        btnScreenshot.setOnClickListener(this);
        btnMirror = activity.findViewById(R.id.btn_mirror);
        btnMirror.setVisibility(View.GONE);
        btnMirror.setOnClickListener(this);
        imageView = activity.findViewById(R.id.iv_image);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imageView.setVisibility(View.GONE);
            }
        });
        // Streaming open, close and write-error results reach resConnectionListener from here on.
        liveCameraView.addStreamStateListener(resConnectionListener);
    }

    RESConnectionListener resConnectionListener = new RESConnectionListener() {

        // A successful connect (result 0) marks isStreaming, starts the duration countdown through
        // message 6 and reports status "2". Other results are only logged.
        @Override
        public void onOpenConnectionResult(int result) {
            PhoneStateUtils.makeLog("推流", "打开推流连接 " + "状态：" + result + " 推流地址：" + name);
            if (result == 0) {
                isStreaming = true;
                handler.sendEmptyMessage(6);
                final String token = StateChecker.getToken();
                PhoneStateUtils.makeLog("推流", "推流token. ");
                CameraInterface.sendStatus(token, PhoneStateUtils.getHandsetInfo(activity), "2");
            }
        }

        @Override
        public void onWriteError(int error) {
            // Every sixth write error triggers teardown through message 7 and reports status "3".
            // The first five are only logged.
            PhoneStateUtils.makeLog("推流", "推流出错,请尝试重连" + error);
            isCount++;
            if (isCount == 6) {
                isCount = 0;
                handler.sendEmptyMessage(7);
                final String token = StateChecker.getToken();
                PhoneStateUtils.makeLog("推流", "推流出错token. ");
                CameraInterface.sendStatus(token, PhoneStateUtils.getHandsetInfo(activity), "3");
            }
        }

        @Override
        public void onCloseConnectionResult(int result) {
            PhoneStateUtils.makeLog("推流", "关闭推流连接 " + "状态：" + result);
            if (result == 0) {

                if (mIvws != null && !mIvws.isListening()) {
                    mIvws.startListening(mWakeuperListener);
                    Sound_off = false;
                }
                isStreaming = false;
                final String token = StateChecker.getToken();
                PhoneStateUtils.makeLog("推流", "推流关闭token. ");
                CameraInterface.sendStatus(token, PhoneStateUtils.getHandsetInfo(activity), "4");
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_mirror: {
                // Flips the mirror state on each press, switching between the two setMirror
                // argument sets.
                if (isMirror) {
                    liveCameraView.setMirror(true, false, false);
                } else {
                    liveCameraView.setMirror(true, true, true);
                }
                isMirror = !isMirror;
            }
            break;
            case R.id.btn_screenshot: {
                // Shows the screenshot in imageView and saves it. A null bitmap leaves the view
                // unchanged.
                liveCameraView.takeScreenShot(new RESScreenShotListener() {
                    @Override
                    public void onScreenShotResult(Bitmap bitmap) {
                        if (bitmap != null) {
                            imageView.setVisibility(View.VISIBLE);
                            imageView.setImageBitmap(bitmap);
                            StatusBarUtils.saveBitmapFile(bitmap, activity);
                        }
                    }
                });
            }
            break;
            // These two buttons only switch PhoneStateUtils.DEBUG on or off.
            case R.id.btn_startRecord:
                PhoneStateUtils.DEBUG = true;
                break;
            case R.id.btn_startRecord2:
                PhoneStateUtils.DEBUG = false;
                break;
            // Triggers an immediate snapshot upload, including the log upload when
            // CAMERA_LOG_SWITE is 1, without waiting for the main loop's cycle.
            case R.id.btn_stopRecord:

                isErrorUpdate = CameraOption.CAMERA_LOG_SWITE==1?true:false;
                postDelaySnapshootRunner();

                break;

            // Brings the factory-test activity to the front and then ends this app through
            // exitApp.
            case R.id.btn_swapCamera:

                StatusBarUtils.moveToFront("com.android.factorytest",
                        "com.android.factorytest.MainActivity", activity);

                this.exitApp();

                break;
        }
    }

    private boolean isMirror = false;
    private Button btnSwapCamera;


    /**
     * Preview failures are counted in preferences, so the count survives the process exit. Stored
     * counts 0 to 4 are incremented and the app exits. At 5, the count is reset to 0 and the
     * device is rebooted, so the sixth failure in a row reboots. A successful preview leaves the
     * count unchanged.
     */
    @Override
    public void mStateListener(boolean flag) {
        if (flag) {
            PhoneStateUtils.makeLog("dev_user", "预览成功");

        } else {

            int count = 0;
            PhoneStateUtils.makeLog("dev_user", "预览失败");
            count = mSharedPreferences.getInt("Restart_the_number", count);
            if (count < 5) {
                PhoneStateUtils.makeLog("dev_user", "预览失败,重启软件");
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putInt("Restart_the_number", ++count);
                editor.commit();

                exitApp();
            } else {
                PhoneStateUtils.makeLog("dev_user", "预览失败,重启硬件");
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putInt("Restart_the_number", 0);
                editor.commit();

                GQTHelper.getInstance().quit();
                CameraLogic.getIntance().cameraRboot(activity);
            }

        }

    }

    @Override
    public void mStateErrorListener(boolean flag) {

    }

    @Override
    public void mListener(String data) {

    }

    private String rtmpUrl = "";
    /**
     * Push or pull URL taken from the last AISITE command. It stays null until the first command
     * sets it.
     */
    private String name;

    /**
     * Runs the release-then-request floor sequence, with a 500 ms block in between, only when
     * AI_AUTO_PTT is 1 and the group's current state is 2. Any other state only logs.
     */
    @Override
    public void groupStateChanged(PttGroup pttGroup) {
        Log.e("OnPttKey","groupStateChanged"+pttGroup.getGrpNum());
        Log.e("OnPttKey","groupStateChanged"+pttGroup.getCurState());
        PhoneStateUtils.makeLog("daka", "收到对讲呼叫 自动对讲权限" + CameraOption.AI_AUTO_PTT);
        if (CameraOption.AI_AUTO_PTT == 1) {
            if(pttGroup.getCurState() == 2){
                Log.e("OnPttKey","先释放话权");
                groupEngine.makeGroupCall(false);
                SystemClock.sleep(500);
                Log.e("OnPttKey","申请话权");
                groupEngine.makeGroupCall(true);
            }

        }

    }
}
