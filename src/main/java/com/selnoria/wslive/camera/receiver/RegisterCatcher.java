/*
 * Passes SIP registration results and incoming messages to a Handler, and only logs send reports.
 * Building an instance registers it as the message listener of GQTHelper's message engine, and
 * unRegister removes it. Handler codes are 0 for registered, 1 for failed with the reason as obj,
 * and 2 for a received message with its content as obj.
 */
package com.selnoria.wslive.camera.receiver;

import android.os.Handler;

import com.aldarex.bean.MessageListener;
import com.aldarex.bean.RegisterListener;
import com.aldarex.helper.GQTHelper;
import com.selnoria.wslive.camera.utils.PhoneStateUtils;

public class RegisterCatcher implements RegisterListener, MessageListener {

    private final Handler handler;

    public RegisterCatcher(Handler handler) {
        this.handler = handler;
        GQTHelper.getInstance().getMessageEngine().registerMessageListener(this);
    }

    public void unRegister() {
        GQTHelper.getInstance().getMessageEngine().unregisterMessageListener();
    }

    @Override
    public void onRegisterSuccess() {
        PhoneStateUtils.makeLog("dev_user", "注册成功");
        handler.sendEmptyMessage(0);
    }

    @Override
    public void onRegisterFailed(String reason) {
        PhoneStateUtils.makeLog("dev_user", "注册失败" + reason);
        handler.obtainMessage(1, reason).sendToTarget();
    }

    @Override
    public void onMessageSendInfo(String E_id, String time, String callNum, String content) {
        // Send reports are only logged; nothing is posted to the handler.
        PhoneStateUtils.makeLog("dev_user", "消息已发送 " + E_id + " " + callNum);
    }

    @Override
    public void onMultiMessageSendInfo(String E_id, String time, String callNum, String text, String path) {
        PhoneStateUtils.makeLog("dev_user", "图片消息已发送 " + E_id + " " + callNum);
    }

    @Override
    public void onSendMessageResult(String E_id, int result) {
        PhoneStateUtils.makeLog("dev_user", "消息发送结果 " + E_id + " " + result);
    }

    @Override
    public void onReceiveMessage(String E_id, String time, String callNum, String content) {
        PhoneStateUtils.makeLog("dev_user", "收到消息 " + callNum);
        // Only the content reaches the handler; the sender's number is logged and the time is
        // dropped.
        handler.obtainMessage(2, content).sendToTarget();
    }
}
