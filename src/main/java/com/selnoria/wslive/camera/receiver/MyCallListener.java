/*
 * Turns call-state callbacks into Handler messages: what carries a state code, arg1 the call type
 * and obj the number.
 */
package com.selnoria.wslive.camera.receiver;

import android.os.Handler;

import com.aldarex.bean.CallListener;
import com.selnoria.wslive.camera.utils.PhoneStateUtils;

public class MyCallListener implements CallListener {

    private final Handler handler;

    public MyCallListener(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onCallInComing(int type, String num) {
        // State codes are 3 for incoming, 2 for outgoing, 0 for in call and 1 for idle; the
        // receiving handler tells the states apart by these values.
        send(3, type, num);
    }

    @Override
    public void onCallOutGoing(int type, String num) {
        send(2, type, num);
    }

    @Override
    public void onCallInCall(int type, String num) {
        send(0, type, num);
    }

    @Override
    public void onCallIdle(int type, String num) {
        send(1, type, num);
    }

    private void send(int what, int type, String num) {
        PhoneStateUtils.makeLog("接听", "call state " + what + " type " + type + " num " + num);
        handler.obtainMessage(what, type, 0, num).sendToTarget();
    }
}
