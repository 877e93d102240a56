/*
 * UtteranceProgressListener that shuts down its TextToSpeech engine when an utterance finishes or
 * fails, so the engine serves exactly one utterance and cannot be reused afterwards.
 */
package com.selnoria.wslive.camera.utils;

import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

/**
 * 播报结束后释放语音引擎
 */
public class ShutdownWhenSpoken extends UtteranceProgressListener {

    private final TextToSpeech textToSpeech;

    public ShutdownWhenSpoken(TextToSpeech textToSpeech) {
        this.textToSpeech = textToSpeech;
    }

    @Override
    public void onStart(String utteranceId) {
    }

    @Override
    public void onDone(String utteranceId) {
        textToSpeech.shutdown();
    }

    @Override
    public void onError(String utteranceId) {
        textToSpeech.shutdown();
    }
}
