/*
 * Stand-in for com.tencent.mm.sdk.openapi.IWXAPIEventHandler (old WeChat SDK): receives the
 * requests and answers decoded by IWXAPI.handleIntent.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
