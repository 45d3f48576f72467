/*
 * Maps the app's localized report reason labels to fixed reason codes. The static block runs on
 * first use of the class and needs the application's strings. getReportByName returns null for a
 * label not in the map.
 */
package com.calmevel.hyrz.utils;

import com.calmevel.hyrz.MainApplication;
import com.calmevel.hyrz.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ReportS implements Serializable {

    public static Map<String, String> reportMap = new HashMap<>();

    static {
        MainApplication app = MainApplication.getApp();
        reportMap.put(app.getString(R.string.porno), "porno");
        reportMap.put(app.getString(R.string.ad), "ad");
        reportMap.put(app.getString(R.string.fraud), "fraud");
        reportMap.put(app.getString(R.string.other), "other");
    }
    public static String getReportByName(String name) {
        return reportMap.get(name);
    }
}
