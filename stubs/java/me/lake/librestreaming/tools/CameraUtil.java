// Stand-in for librestreaming's camera helper (me.lake.librestreaming.tools.CameraUtil): the time stamp format.
package me.lake.librestreaming.tools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraUtil {

    public static String stampToDate(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(millis));
    }
}
