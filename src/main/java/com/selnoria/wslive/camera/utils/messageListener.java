/*
 * Callback pair: one method reports an error state flag, the other passes string data.
 */
package com.selnoria.wslive.camera.utils;

public interface messageListener {

    void mStateErrorListener(boolean flag);

    void mListener(String data);
}
