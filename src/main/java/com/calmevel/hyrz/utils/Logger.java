package com.calmevel.hyrz.utils;

import android.util.Log;

/**
 * Log wrapper; a null message is logged as "null" instead of throwing.
 */
public class Logger {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }
}
