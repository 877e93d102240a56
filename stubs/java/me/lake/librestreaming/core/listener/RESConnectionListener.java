// Stand-in for librestreaming's stream connection callbacks (me.lake.librestreaming.core.listener.RESConnectionListener).
package me.lake.librestreaming.core.listener;

public interface RESConnectionListener {

    void onOpenConnectionResult(int result);

    void onWriteError(int errno);

    void onCloseConnectionResult(int result);
}
