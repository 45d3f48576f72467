/*
 * Stand-in for com.sina.weibo.sdk.api.WeiboMultiMessage (Weibo Android SDK 3.1.x): text plus media
 * of one share.
 */
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
    public BaseMediaObject mediaObject;
}
