// Stand-in for the iFlytek speech SDK's resource helper (com.iflytek.cloud.util.ResourceUtil): names a wake-up
// resource as "<kind>|<path>"; the wake-up stand-in needs no model file behind it.
package com.iflytek.cloud.util;

import android.content.Context;

public class ResourceUtil {

    public enum RESOURCE_TYPE {
        assets
    }

    public static String generateResourcePath(Context context, RESOURCE_TYPE type, String path) {
        return "fo|" + path;
    }
}
