// Stand-in for librestreaming's screenshot callback (me.lake.librestreaming.core.listener.RESScreenShotListener).
package me.lake.librestreaming.core.listener;

import android.graphics.Bitmap;

public interface RESScreenShotListener {

    void onScreenShotResult(Bitmap bitmap);
}
