/*
 * Shows short toasts on the main thread from any thread, skipping a message equal to the last one
 * shown.
 */
package com.calmevel.hyrz.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.calmevel.hyrz.MainApplication;

public class ToastUtil {
    /**
     * The last text shown. It is read and written only inside runnables on the main looper, so
     * posts from other threads do not race on it.
     */
    private static String text;
    static Handler handler = new Handler(Looper.getMainLooper());

    public static void show(final String src) {
        if (!StringUtils.isEmpty(src)) {
            handler.post(new Runnable() {
                public void run() {
                    // The same text stays suppressed until a different one has been shown, even
                    // long after the first toast.
                    if (!src.equals(text)) {
                        Toast.makeText(MainApplication.getApp(), src, Toast.LENGTH_SHORT).show();
                        text = src;
                    }
                }
            });
            Logger.d("Toast", src);
        }
    }

    /**
     * Same as show(String), but for a resource id and without the log line.
     */
    public static void show(final int resId) {
        final String src = MainApplication.getApp().getResources().getString(resId);
        if (!StringUtils.isEmpty(src)) {
            handler.post(new Runnable() {
                public void run() {
                    if (!src.equals(text)) {
                        Toast.makeText(MainApplication.getApp(), src, Toast.LENGTH_SHORT).show();
                        text = src;
                    }
                }
            });
        }
    }
}
