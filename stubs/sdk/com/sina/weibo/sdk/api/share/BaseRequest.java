/*
 * Stand-in for com.sina.weibo.sdk.api.share.BaseRequest (Weibo Android SDK 3.1.x).
 */
package com.sina.weibo.sdk.api.share;

public abstract class BaseRequest {
    public String transaction;
}
