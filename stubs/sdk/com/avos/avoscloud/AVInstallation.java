/*
 * Stand-in for com.avos.avoscloud.AVInstallation (LeanCloud Android SDK): the device's single
 * installation record, kept in memory. Saving uploads nothing.
 */
package com.avos.avoscloud;

import java.util.HashMap;
import java.util.Map;

public class AVInstallation {
    private static final AVInstallation current = new AVInstallation();

    private final Map<String, Object> values = new HashMap<>();

    public static AVInstallation getCurrentInstallation() {
        return current;
    }

    public synchronized void put(String key, Object value) {
        values.put(key, value);
    }

    public synchronized Object get(String key) {
        return values.get(key);
    }

    public void saveInBackground() {
    }
}
