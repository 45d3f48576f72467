/*
 * Stand-in for com.avos.avoscloud.LogUtil (LeanCloud Android SDK): LogUtil.log.d writes to the
 * Android log.
 */
package com.avos.avoscloud;

import android.util.Log;

public class LogUtil {
    public static class log {
        public static void d(String tag, String msg) {
            Log.d(tag, msg);
        }
    }
}
