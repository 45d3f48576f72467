/*
 * Stand-in for com.avos.avoscloud.AVOSCloud (LeanCloud Android SDK, served by no registry here):
 * keeps the values it is given; there is no LeanCloud service to talk to.
 */
package com.avos.avoscloud;

import android.content.Context;

public class AVOSCloud {
    static Context applicationContext;
    static String applicationId;
    static String clientKey;
    static boolean debugLogEnabled;

    public static void initialize(Context context, String appId, String appKey) {
        applicationContext = context.getApplicationContext();
        applicationId = appId;
        clientKey = appKey;
    }

    public static void setDebugLogEnabled(boolean enabled) {
        debugLogEnabled = enabled;
    }
}
