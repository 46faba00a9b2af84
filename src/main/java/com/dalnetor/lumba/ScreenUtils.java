package com.dalnetor.lumba;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * What ColumnGridLayoutManager needs to know about the screen.
 */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The display's width in portrait, that is its shorter side, in pixels: 1200 for a display of
     * 1920 by 1200 in either orientation.
     */
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
