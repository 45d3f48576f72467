/*
 * Stand-in for com.avos.avoscloud.AVAnalytics (LeanCloud Android SDK): crash reporting goes
 * nowhere, so turning it on only records the choice.
 */
package com.avos.avoscloud;

import android.content.Context;

public class AVAnalytics {
    static boolean crashReportEnabled;

    public static void enableCrashReport(Context context, boolean enabled) {
        crashReportEnabled = enabled;
    }
}
