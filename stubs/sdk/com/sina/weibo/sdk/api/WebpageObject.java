/*
 * Stand-in for com.sina.weibo.sdk.api.WebpageObject (Weibo Android SDK 3.1.x): a shared web page.
 */
package com.sina.weibo.sdk.api;

public class WebpageObject extends BaseMediaObject {
    public String defaultText;
}
