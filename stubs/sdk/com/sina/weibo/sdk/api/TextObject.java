/*
 * Stand-in for com.sina.weibo.sdk.api.TextObject (Weibo Android SDK 3.1.x): the text of a share.
 */
package com.sina.weibo.sdk.api;

public class TextObject {
    public String text;
}
