// Stand-in for librestreaming's preview callback (me.lake.librestreaming.ws.filter.StartPreviewListener).
package me.lake.librestreaming.ws.filter;

public interface StartPreviewListener {

    void mStateListener(boolean ok);
}
