/*
 * Wraps one shared Gson instance for JSON conversion. Both methods are synchronized on the class,
 * and fromJson returns null for empty input or for any parse exception.
 */
package com.calmevel.hyrz.network.koalahttp;

import android.text.TextUtils;

import com.google.gson.Gson;

public class KoalaGson {
    private static Gson gson = new Gson();

    public static synchronized <T> T fromJson(Class<T> clazz, String json) {
        T t = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                t = gson.fromJson(json, clazz);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return t;
    }

    public static synchronized String toJson(Object obj) {
        return gson.toJson(obj);
    }
}
