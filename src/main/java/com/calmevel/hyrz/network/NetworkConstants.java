/*
 * Keeps result codes and the web and Faye server URLs read from the app manifest meta-data.
 * getInstance creates one instance lazily, checking again under a class lock, and the getters
 * build endpoints from the two stored strings.
 */
package com.calmevel.hyrz.network;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.calmevel.hyrz.MainApplication;

public class NetworkConstants {

    /**
     * OK is 0 and the failures are negative, so none clash with the HTTP status codes
     * RequestHandler stores in the same respCode field.
     */
    public static final int OK = 0;
    public static final int PARSER_ERROR = -1;
    public static final int NO_RESPONSE = -2;
    public static final int NETWORK_ERROR = -3;

    private static NetworkConstants instance = null;
    private String webUrl;
    private String wsUrl;

    private NetworkConstants() {
        /* 获取初始化常量  如：网址 */
        PackageManager packageManager = MainApplication.getApp().getPackageManager();
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(MainApplication.getApp().getPackageName(), PackageManager.GET_META_DATA);
            webUrl = applicationInfo.metaData.getString("web_server_url");
            wsUrl = applicationInfo.metaData.getString("faye_server_url");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static NetworkConstants getInstance() {
        if (instance == null) {
            synchronized (NetworkConstants.class) {
                if (instance == null) {
                    instance = new NetworkConstants();
                }
            }
        }
        return instance;
    }

    public String getHost() {
        return webUrl + "/api";
    }

    public String getShareHost() {
        return webUrl;
    }

    public String getFayeHost() {
        return wsUrl;
    }
}
