/*
 * Stand-in for com.tencent.mm.sdk.openapi.WXAPIFactory (old WeChat SDK): hands out the stand-in
 * API object.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXApiStandIn(context, appId);
    }
}
