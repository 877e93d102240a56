// Stand-in for the iFlytek speech SDK's voice wake-up engine (com.iflytek.cloud.VoiceWakeuper). There is no
// microphone or wake-word model here: the launcher hands it what was heard through hear(word), and while it
// listens, the listener gets the result JSON (sst, id, score, bos, eos) computed from its parameters and the word.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class VoiceWakeuper {

    private static final String TAG = "VoiceWakeuper";
    private static final int ERROR_NO_RESOURCE = 10102;
    private static final int ERROR_HEARD_NOTHING = 10118;

    private static VoiceWakeuper sInstance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, String> params = new HashMap<>();
    private WakeuperListener listener;
    private long listenStart;

    private VoiceWakeuper() {
    }

    public static synchronized VoiceWakeuper createWakeuper(Context context, Object initListener) {
        if (sInstance == null) {
            sInstance = new VoiceWakeuper();
        }
        return sInstance;
    }

    public static synchronized VoiceWakeuper getWakeuper() {
        return sInstance;
    }

    public boolean setParameter(String key, String value) {
        if ("params".equals(key)) {
            if (value == null) {
                params.clear();
            } else {
                for (String pair : value.split(",")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        params.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                    }
                }
            }
            return true;
        }
        if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
        return true;
    }

    public synchronized int startListening(WakeuperListener l) {
        String res = params.get("ivw_res_path");
        if (res == null || res.isEmpty()) {
            final SpeechError error = new SpeechError(ERROR_NO_RESOURCE, "唤醒资源未设置");
            mainHandler.post(() -> l.onError(error));
            return ERROR_NO_RESOURCE;
        }
        listener = l;
        listenStart = SystemClock.elapsedRealtime();
        Log.i(TAG, "listening, resource " + res + ", threshold " + params.get("ivw_threshold"));
        mainHandler.post(l::onBeginOfSpeech);
        return 0;
    }

    public synchronized void stopListening() {
        listener = null;
    }

    public synchronized boolean isListening() {
        return listener != null;
    }

    public boolean destroy() {
        synchronized (VoiceWakeuper.class) {
            stopListening();
            if (sInstance == this) {
                sInstance = null;
            }
        }
        return true;
    }

    /**
     * What the microphone heard, delivered to the listening listener. The word is taken as the first keyword of
     * ivw_threshold ("id:threshold;..."); its score is that threshold plus 10 for each character heard (an empty word gives an
     * error instead), and bos/eos are the milliseconds since listening began at which it
     * started and ended (250 ms a character). Returns false when nobody listens.
     */
    public static boolean hear(String word) {
        VoiceWakeuper w = getWakeuper();
        return w != null && w.deliver(word == null ? "" : word.trim());
    }

    private synchronized boolean deliver(String word) {
        final WakeuperListener l = listener;
        if (l == null) {
            return false;
        }
        if (word.isEmpty()) {
            final SpeechError error = new SpeechError(ERROR_HEARD_NOTHING, "没有检测到音频");
            mainHandler.post(() -> l.onError(error));
            return true;
        }
        int id = 0;
        int threshold = 0;
        String thresh = params.get("ivw_threshold");
        if (thresh != null) {
            String[] first = thresh.split(";")[0].split(":");
            try {
                id = Integer.parseInt(first[0].trim());
                threshold = first.length > 1 ? Integer.parseInt(first[1].trim()) : 0;
            } catch (NumberFormatException e) {
                Log.e(TAG, "bad ivw_threshold " + thresh);
            }
        }
        int length = word.codePointCount(0, word.length());
        long eos = SystemClock.elapsedRealtime() - listenStart;
        long bos = Math.max(0, eos - 250L * length);
        JSONObject result = new JSONObject();
        try {
            result.put("sst", params.containsKey("sst") ? params.get("sst") : "wakeup");
            result.put("id", id);
            result.put("score", threshold + 10 * length);
            result.put("bos", bos);
            result.put("eos", eos);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        if (!"1".equals(params.get("keep_alive"))) {
            listener = null;
        }
        final WakeuperResult r = new WakeuperResult(result.toString());
        mainHandler.post(() -> l.onResult(r));
        return true;
    }
}
