package io.dcloud.feature.uniapp.utils;

import android.util.Log;

/**
 * Stand-in for the uni-app runtime's log helper (not served by any registry): writes to Android's
 * log.
 */
public class UniLogUtils {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
