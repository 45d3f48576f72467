/*
 * Stand-in for com.sina.weibo.sdk.api.share.IWeiboHandler (Weibo Android SDK 3.1.x).
 */
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {

    interface Response {
        void onResponse(BaseResponse response);
    }
}
