/*
 * Looks up a raw resource ID by name in the app's package, giving 0 when none matches or the
 * lookup throws.
 */
package com.ba.beep;

import android.content.Context;

/**
 * 获得资源 ID
 */
public class ResId {
    /**
     * 获得 raw 下资源 ID
     */
    public static int getRawResId(Context context, String resName) {
        int resId = 0;
        try {
            resId = context.getResources().getIdentifier(resName, "raw", context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resId;
    }
}
