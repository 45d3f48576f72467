/*
 * Stand-in for com.sina.weibo.sdk.api.share.WeiboShareSDK (Weibo Android SDK 3.1.x): hands out the
 * stand-in share API.
 */
package com.sina.weibo.sdk.api.share;

import android.content.Context;

public class WeiboShareSDK {

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new WeiboShareStandIn();
    }
}
