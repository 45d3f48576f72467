/*
 * Reports device and app facts: a derived device id, name and OS strings, the app version, time
 * conversions and whether a network is active.
 */
package com.calmevel.hyrz.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.calmevel.hyrz.MainApplication;

import java.util.UUID;

public class SystemUtils {

    /**
     * Builds a UUID whose high 64 bits come from the ANDROID_ID hash code and whose low 64 bits
     * come from the telephony device id hash code. It stays the same as long as both ids do.
     */
    public static String getDeviceId() {
        TelephonyManager tm = (TelephonyManager) MainApplication.getApp().getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
        String tmDevice = tm.getDeviceId();
        String androidId = Settings.Secure.getString(MainApplication.getApp().getContentResolver(), Settings.Secure.ANDROID_ID);
        UUID deviceUuid = new UUID(androidId.hashCode(), tmDevice.hashCode());
        return deviceUuid.toString();
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + "_" + Build.PRODUCT + "_" + Build.MODEL;
    }

    public static String getDeviceSystem() {
        return "SDK-" + Build.VERSION.SDK_INT + "_SYSTEM-" + Build.VERSION.RELEASE;
    }

    /**
     * Returns the versionName, or 0 if the lookup throws.
     */
    public static String getAppVersion() {
        PackageManager packageManager;
        PackageInfo packageInfo;
        String s = "0";
        try {
            packageManager = MainApplication.getApp().getPackageManager();
            packageInfo = packageManager.getPackageInfo(MainApplication.getApp().getPackageName(), 0);
            s = packageInfo.versionName;

        } catch (Exception e) {

        }
        return s;
    }

    /**
     * Converts seconds to milliseconds, truncating toward zero; for example, 1.5 gives 1500.
     */
    public static long getTime(double t)
    {
        return (long)(1000 * t);
    }

    public static long getCurrentTime()
    {
        return System.currentTimeMillis();
    }

    /**
     * False for a null context or when there is no active network; otherwise whether that network
     * reports itself available.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = cm.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }
}
