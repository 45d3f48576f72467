package com.calmevel.hyrz.utils;

import com.calmevel.hyrz.MainApplication;

/**
 * Screen size and dp conversions from the Application's resources, so no Activity is needed and
 * the helpers work in static initialisers once the Application exists.
 */
public class DisplayMetricsTools {

    /**
     * Rounds to the nearest pixel, e.g. density 3 gives dp2px(40) = 120.
     */
    public static int dp2px(float dp) {
        float density = MainApplication.getApp().getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    public static int getWidthPixels() {
        return MainApplication.getApp().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getHeightPixels() {
        return MainApplication.getApp().getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * A dimension resource in whole pixels.
     */
    public static int getDimen(int resId) {
        return MainApplication.getApp().getResources().getDimensionPixelSize(resId);
    }
}
