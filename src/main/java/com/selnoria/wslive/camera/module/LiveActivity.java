/*
 * Sets up the live screen. It inflates the layout, builds a NodePlayer and a voice wakeuper, and
 * passes them to LiveUI together with the stream preview view. It also registers the
 * network-change receiver.
 */
package com.selnoria.wslive.camera.module;

import android.app.Activity;
import android.os.Bundle;

import cn.nodemedia.NodePlayer;

import com.iflytek.cloud.VoiceWakeuper;
import com.selnoria.camera.R;
import com.selnoria.wslive.camera.receiver.NetChangedReceiver;
import com.selnoria.wslive.camera.utils.PhoneStateUtils;

import me.lake.librestreaming.ws.StreamLiveCameraView;

public class LiveActivity extends Activity {

    /**
     * 是否正在上传录像
     */
    public static boolean isUpload;

    public LiveUI liveUI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);
        PhoneStateUtils.makeLog("dev_user", "LiveActivity onCreate");
        StreamLiveCameraView liveCameraView = findViewById(R.id.stream_previewView);
        NodePlayer np = new NodePlayer(this);
        VoiceWakeuper wakeuper = VoiceWakeuper.createWakeuper(this, null);
        liveUI = new LiveUI(this, liveCameraView, "", np, wakeuper);
        // registerSelf returns early once a receiver exists, so recreating this activity does not
        // register a second receiver.
        NetChangedReceiver.registerSelf(this);
    }
}
