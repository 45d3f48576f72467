/*
 * Stand-in for com.avos.avoscloud.PushService (LeanCloud Android SDK): no push connection exists,
 * so the default push callback (the activity a tapped push opens) is only remembered.
 */
package com.avos.avoscloud;

import android.app.Activity;
import android.content.Context;

public class PushService {
    static Class<? extends Activity> defaultPushCallback;

    public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
        defaultPushCallback = cls;
    }
}
