/*
 * Static screen helpers built on the context's display metrics.
 */
package com.rennemex.jfpalpay_v2_ui.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public final class DisplayUtils {

    /**
     * @return the screen's width, height and status bar height, in pixels
     */
    public static int[] getScreenMetrics(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int statusId = resources.getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the system has no such dimension, and the status bar height
        // is then reported as 0.
        int statusHeight = statusId > 0 ? resources.getDimensionPixelSize(statusId) : 0;
        return new int[]{metrics.widthPixels, metrics.heightPixels, statusHeight};
    }

    public static int dip2px(Context context, float dip) {
        // Adding 0.5 before the cast rounds to the nearest pixel. For example, 3 dip at density
        // 1.5 gives 4.5 + 0.5 = 5.0, so the result is 5 rather than 4.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
