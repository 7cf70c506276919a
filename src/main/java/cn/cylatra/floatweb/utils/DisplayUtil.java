/*
 * Multiplies an integer by the display density and truncates the result, so 10 at density 2.75
 * gives 27.
 */
package cn.cylatra.floatweb.utils;

import android.content.Context;

public class DisplayUtil {

    /**
     * 将数值乘以屏幕密度
     */
    public static int pxToDp(Context context, int px) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (px * scale);
    }
}
