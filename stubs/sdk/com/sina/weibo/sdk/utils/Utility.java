/*
 * Stand-in for com.sina.weibo.sdk.utils.Utility (Weibo Android SDK 3.1.x).
 */
package com.sina.weibo.sdk.utils;

import java.util.UUID;

public class Utility {

    public static String generateGUID() {
        return UUID.randomUUID().toString();
    }
}
