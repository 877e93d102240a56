// Stand-in for the iFlytek speech SDK's wake-up callback interface (com.iflytek.cloud.WakeuperListener).
package com.iflytek.cloud;

import android.os.Bundle;

public interface WakeuperListener {

    void onResult(WakeuperResult result);

    void onError(SpeechError error);

    void onEvent(int eventType, int isLast, int arg2, Bundle obj);

    void onBeginOfSpeech();

    void onVolumeChanged(int volume);
}
