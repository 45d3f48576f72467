/*
 * Stand-in for com.sina.weibo.sdk.api.share.BaseResponse (Weibo Android SDK 3.1.x): the result of
 * a share.
 */
package com.sina.weibo.sdk.api.share;

public class BaseResponse {
    public int errCode;
    public String errMsg;
    public String transaction;
}
