/*
 * Stand-in for com.tencent.mm.sdk.openapi.IWXAPI (old WeChat SDK): the calls the app makes on the
 * WeChat API object.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

    boolean sendReq(BaseReq req);
}
