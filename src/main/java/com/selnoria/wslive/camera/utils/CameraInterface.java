/*
 * Sends device reports to a fixed HTTPS server and acts on some of the replies. Each Retrofit
 * method builds its own client, creates a CameraStateServers proxy and enqueues one asynchronous
 * call, so it returns at once and the result arrives later in a callback. Most replies are only
 * logged. The attendance check speaks its outcome through a fresh TextToSpeech engine, and the
 * video upload clears the LiveActivity upload flag. getParam saves the server's camera settings
 * into shared preferences, then calls CameraOption.setParam to load them into static fields.
 * uploadLog posts a log file with a blocking client and deletes the file once the server answers
 * "success".
 */
package com.selnoria.wslive.camera.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.selnoria.wslive.camera.application.CameraApp;
import com.selnoria.wslive.camera.module.LiveActivity;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class CameraInterface {

   /**
    * Lenient parsing lets the JSON converter accept malformed JSON; only the builders that pass
    * mGson use it.
    */
   private static    final Gson mGson = new GsonBuilder()
        .setLenient()
        .create();
   /**
    * Holds the last camera_param string seen by getParam; it is overwritten each time a 200 reply
    * is parsed.
    */
   private static String request ="" ;
    public static void sendStatus(String phone, String status, String time) {
        // Retrofit tries converters in the order added, so the scalars converter handles String
        // and primitive types before Gson does.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.camera.example:8845/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(mGson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        CameraStateServers reportStatusService = retrofit.create(CameraStateServers.class);
        Call<ResponseBody> call = reportStatusService.ReportStatus(phone, status, time);
        // enqueue returns immediately; on Android, Retrofit runs these callbacks on the main
        // thread.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // body() is null for a non-2xx response, so string() throws and the catch only
                    // prints the stack.
                    String result = response.body().string();
                    Log.i("推流", "responseBody： " + result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });

    }
    /**
     * Same one-shot pattern as sendStatus, but the reply and the failure both go to
     * PhoneStateUtils.makeLog.
     */
    public static void sendCameraStatus(String phone, String status, String type, String snr, String con, String soc, String time, String babytime) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.camera.example:8845/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        CameraStateServers reportStatusService = retrofit.create(CameraStateServers.class);
        // The eight strings pass through unchanged, in the order the interface method declares
        // them.
        Call<ResponseBody> call = reportStatusService.CamerasStatus(phone, status, type, snr, con, soc, time, babytime);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String result = response.body().string();
                    PhoneStateUtils.makeLog("devtag","上传经纬度回复： " + result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                PhoneStateUtils.makeLog("devtag","上传经纬度失败"+t.toString());
            }
        });
    }
    /**
     * Reports an attendance check and speaks the result to the user instead of only logging it.
     */
    public static void sendCheckPicture(String phone, String status, String time) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.camera.example:8845/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        CameraStateServers reportStatusService = retrofit.create(CameraStateServers.class);
        Call<ResponseBody> call = reportStatusService.sendCheckPhote(phone, status, time);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String result = response.body().string();
                    PhoneStateUtils.makeLog("devtag", "responseBody： " + result);
                    // Only the exact body "success" counts; any other text, even with surrounding
                    // whitespace, is spoken as a failure.
                    if("success".equals(result)){
                        spking("考勤成功");
                    }else{
                        spking("考勤失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Read errors, including the null body of an error status, are also spoken as
                    // a failure.
                    spking("考勤失败");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Network errors and timeouts arrive here and ask the user to check in again.
                spking("考勤超时,请重新考勤");
            }
        });

    }
    /**
     * Creates a new TextToSpeech engine for each message and speaks once it initialises; if
     * initialisation fails, nothing is spoken and nothing is logged.
     */
    private static void spking(final String string) {
        // A one-element array lets the init listener reach the engine built by the same
        // expression, which a plain local could not reference inside its own initializer.
        final TextToSpeech[] tts = new TextToSpeech[1];
        tts[0] = new TextToSpeech(CameraApp.mContext, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                //如果装载TTS引擎成功
                if (status == TextToSpeech.SUCCESS) {
                    //设置使用的语言类型
                    int result = tts[0].setLanguage(Locale.CHINESE);//这里可以选择语言类型
                    //音调，数值越大声音越尖锐（女生），数值越小声音越底沉（男生）
                    tts[0].setPitch(1.5f);
                    //设置发音的速度  0.5--2.0  1.0为正常语速
                    tts[0].setSpeechRate(1.0f);
                    // The progress listener is set before speak so it receives the callbacks for
                    // this utterance, which is tagged with the id "speech".
                    tts[0].setOnUtteranceProgressListener(new ShutdownWhenSpoken(tts[0]));
                    tts[0].speak(string, TextToSpeech.QUEUE_ADD, null, "speech");

                    //判断语言是否可用
                    if (result != TextToSpeech.LANG_AVAILABLE &&
                            result != TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                        Log.e("TextToSpeech", "TextToSpeech set language error");
                    }
                }
            }
        }, "com.iflytek.speechcloud");//这个参数是讯飞的包名，不写的话没办法使用讯飞语音
    }

    /**
     * Reports a snapshot or alarm with its image URL and label; the reply is only logged.
     */
    public static void sendSnapshoottwo(String phone, String type, String time, String label, String image_url) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.camera.example:8845/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(mGson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();

        CameraStateServers reportSnapshoot = retrofit.create(CameraStateServers.class);
        // Arguments go as image_url then label here, while sendAlarmpicture passes label then
        // image_url, so each call must follow its own interface method's parameter order.
        Call<ResponseBody> call =reportSnapshoot.sendSnapshoot(phone,type,time,image_url,label);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String string = response.body().string();
                    Log.i("moxing","告警或拍照成功： "+string);
                    Log.i("devtag","告警或拍照成功： "+string);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * Same flow as sendSnapshoottwo, but it logs its own message and also logs when the reply
     * cannot be read.
     */
    public static void sendAlarmpicture(String phone, String type, String time, String label, String image_url) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.camera.example:8845/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(mGson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();

        CameraStateServers reportSnapshoot = retrofit.create(CameraStateServers.class);
        Call<ResponseBody> call =reportSnapshoot.sendAlarmpicture(phone,type,time,label,image_url);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String string = response.body().string();
                    Log.i("moxing","告警上传成功： "+string);
                }catch (Exception e){
                    e.printStackTrace();
                    Log.i("moxing","告警上传异常");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    public static void sendUploadvideo(String phone, String path,final String filePath, final LiveActivity activity) {
        // The file is not read here; the RequestBody streams it when the call is sent, so an
        // unreadable file ends in onFailure rather than throwing from this method.
        File file = new File(filePath);
        PhoneStateUtils.makeLog("路径", "开始发送" );
        RequestBody requestFile = RequestBody.create(MediaType.parse("video/mp4"), file);
        // The server receives the video under the multipart field "playback", with the file's own
        // name.
        MultipartBody.Part fileDate = MultipartBody.Part.createFormData("playback", file.getName(), requestFile);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.camera.example:8845/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(mGson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();

        CameraStateServers sendUpVideoService = retrofit.create(CameraStateServers.class);
            Call<ResponseBody> call = sendUpVideoService.sendUploadvideo(phone,path,fileDate);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                PhoneStateUtils.makeLog("路径", "上传成功" );
                try {
                    String string = response.body().string();
                    // isUpload is cleared on success, on a read error and on failure, so every
                    // callback path leaves the activity marked as not uploading.
                    activity.isUpload = false;
                    PhoneStateUtils.makeLog("路径", "responseBody： " + string );
                } catch (Exception e) {
                    activity.isUpload = false;
                    e.printStackTrace();
                    PhoneStateUtils.makeLog("路径", "异常： " + e.toString() );
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                activity.isUpload = false;
                PhoneStateUtils.makeLog("路径", "上传失败" );
            }
        });
    }
    /**
     * Reports an index for a recording path with the same asynchronous pattern; the reply is only
     * logged.
     */
    public static void sendVideoIndex(String phone,String path,String index){
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.camera.example:8845/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(mGson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();

        CameraStateServers sendUpVideoService = retrofit.create(CameraStateServers.class);
        Call<ResponseBody> call = sendUpVideoService.sendVideoIndex(phone, path, index);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String string = response.body().string();
                    Log.i("路径", "responseBody： " + string );
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });

    }

    /**
     * Fetches this phone's camera settings and, on a 200 reply, saves them and applies them.
     */
    public static void getParam(String phone, String status) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.camera.example:8845/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(mGson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        CameraStateServers reportStatusService = retrofit.create(CameraStateServers.class);
        Call<ResponseBody> call = reportStatusService.getparam(phone, status);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String result = response.body().string();
                    JSONObject jsonObject = new JSONObject(result);
                    // getString turns a numeric code into text, so both 200 and "200" pass; any
                    // other code leaves the saved settings untouched.
                    if("200".equals(jsonObject.getString("code"))){
                        // data and camera_param may arrive as nested objects or as JSON text;
                        // getString gives their JSON text either way, which is then parsed again.
                        String data = jsonObject.getString("data");
                        JSONObject jsonObject1 = new JSONObject(data);
                        request = jsonObject1.getString("camera_param");
                        Log.i("参数", "responseBody： " +request);

                        PhoneStateUtils.makeLog("参数", "解析参数");
                        JSONObject jsonObject2 = new JSONObject(request);
                        // getInt throws if any key is missing or not numeric, which jumps to the
                        // catch before any preference is written, so the settings are saved all
                        // together or not at all.
                        int video_ppi = jsonObject2.getInt("video_ppi");
                        int video_fps = jsonObject2.getInt("video_fps");
                        int video_bitrate = jsonObject2.getInt("video_bitrate");
                        int video_gop = jsonObject2.getInt("video_gop");
                        int video_duration = jsonObject2.getInt("video_duration");
                        int rec_ppi = jsonObject2.getInt("rec_ppi");
                        int rec_bitrate = jsonObject2.getInt("rec_bitrate");
                        int rec_duration = jsonObject2.getInt("rec_duration");
                        int rec_mode = jsonObject2.getInt("rec_mode");
                        int snapshot_period = jsonObject2.getInt("snapshot_period");
                        int snapshot_compress = jsonObject2.getInt("snapshot_compress");
                        int ai_algorithm = jsonObject2.getInt("ai_algorithm");
                        int ai_attendance = jsonObject2.getInt("ai_attendance");
                        int ir_night = jsonObject2.getInt("ir_night");
                        int log = jsonObject2.getInt("log");
                        int prompt_tone = jsonObject2.getInt("prompt_tone");
                        int vbr = jsonObject2.getInt("vbr");
                        int face_capture = jsonObject2.getInt("face_capture");
                        int break_in = jsonObject2.getInt("break_in");
                        int unmanned = jsonObject2.getInt("unmanned");
                        int smoke_fire = jsonObject2.getInt("smoke_fire");
                        int auto_ptt = jsonObject2.getInt("auto_ptt");

                        // This is the same preferences file that CameraOption reads at class load
                        // and in setParam.
                        SharedPreferences sharedPreferences = CameraApp.mContext.getSharedPreferences("com.selnoria.camera_preferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = sharedPreferences.edit();
                        edit.putInt("video_ppi",video_ppi);
                        edit.putInt("video_fps",video_fps);
                        edit.putInt("video_bitrate",video_bitrate);
                        edit.putInt("video_gop",video_gop);
                        edit.putInt("video_duration",video_duration);
                        edit.putInt("rec_ppi",rec_ppi);
                        edit.putInt("rec_bitrate",rec_bitrate);
                        edit.putInt("rec_duration",rec_duration);
                        edit.putInt("rec_mode",rec_mode);
                        // Stored under "sintnapshot_period" because setParam reads that exact key;
                        // renaming only one side makes setParam fall back to its default of 60.
                        edit.putInt("sintnapshot_period",snapshot_period);
                        edit.putInt("snapshot_compress",snapshot_compress);
                        edit.putInt("ai_algorithm",ai_algorithm);
                        edit.putInt("ai_attendance",ai_attendance);
                        edit.putInt("ir_night",ir_night);
                        edit.putInt("log",log);
                        edit.putInt("prompt_tone",prompt_tone);
                        edit.putInt("vbr",vbr);
                        edit.putInt("face_capture",face_capture);
                        edit.putInt("break_in",break_in);
                        edit.putInt("unmanned",unmanned);
                        edit.putInt("smoke_fire",smoke_fire);
                        edit.putInt("auto_ptt",auto_ptt);
                        // commit writes synchronously, so setParam, which reads the same file
                        // next, sees the new values.
                        edit.commit();
                        // Loads the stored values into CameraOption's static fields; for example,
                        // snapshot_period 30 becomes PHOTO_CYCLE 1800.
                        CameraOption.setParam();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }
    /**
     * Log upload endpoint, separate from the Retrofit server used above.
     */
    static String uploadUrl = "https://log.camera.example:2080/filesave.php";

    /**
     * SyncHttpClient runs the request on the calling thread and calls the handler there before
     * post returns, so this method blocks and must not run on the main thread.
     */
    public static void uploadLog (final File logFile, String user) {
        SyncHttpClient client = new SyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("user", user);
        try {
            PhoneStateUtils.makeLog("日志", "uploadLog path"+logFile);
            // If the file cannot be opened, the exception is only printed and the post goes out
            // with just the user field.
            params.put("log", logFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        PhoneStateUtils.makeLog("日志", "上传开始");
        client.post(uploadUrl, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                PhoneStateUtils.makeLog("日志", "uploadLog onSuccess");
                try {
                    String resp = new String(responseBody, "utf-8");
                    PhoneStateUtils.makeLog("日志", "resp"+resp);
                    if(!TextUtils.isEmpty(resp)) {
                        // Only an exact "success" reply, decoded as UTF-8, deletes the local log
                        // file; any other reply leaves it on disk.
                        if("success".equals(resp)) {
                            if (logFile.exists()) {
                                logFile.delete();
                            }
                        }
                    }
                    // DEBUG is set to true after either outcome, replacing the value that setParam
                    // derives from the log switch.
                    PhoneStateUtils.DEBUG = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                PhoneStateUtils.makeLog("日志", "uploadLog onFailure");
                try {
                    // responseBody can be null when no reply arrived; the resulting exception from
                    // new String is caught below.
                    String resp = new String(responseBody, "utf-8");
                    PhoneStateUtils.makeLog("日志", "onFailure-resp："+resp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                PhoneStateUtils.DEBUG = true;
            }
        });
    }
}
