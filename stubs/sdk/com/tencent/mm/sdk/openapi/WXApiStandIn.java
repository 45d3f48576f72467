/*
 * Stand-in for the WeChat app behind com.tencent.mm.sdk.openapi.IWXAPI (old WeChat SDK): there is
 * no WeChat app, so this answers the way it would. An auth request comes straight back to
 * <package>.wxapi.WXEntryActivity with a code for the WeChat account signed in on this device (the
 * WeChat API stand-in derives that user from the code); a share request is kept in lastShared.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.UUID;

public class WXApiStandIn implements IWXAPI {
    private static final String EXTRA_CODE = "stand_in_wx_auth_code";
    private static final String EXTRA_STATE = "stand_in_wx_auth_state";
    private static final String EXTRA_ERR_CODE = "stand_in_wx_err_code";
    private static final String EXTRA_TRANSACTION = "stand_in_wx_transaction";

    /** The WeChat account signed in on this device; every auth answer is for it. */
    private static final String ACCOUNT = "wechat-device-user";

    /** The last share request, as WeChat would have received it. */
    public static volatile SendMessageToWX.Req lastShared;

    private final Context context;
    private String appId;

    WXApiStandIn(Context context, String appId) {
        this.context = context.getApplicationContext();
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    @Override
    public boolean registerApp(String appId) {
        this.appId = appId;
        return true;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (intent == null || !intent.hasExtra(EXTRA_CODE)) {
            return false;
        }
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = intent.getStringExtra(EXTRA_CODE);
        resp.state = intent.getStringExtra(EXTRA_STATE);
        resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
        resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
        handler.onResp(resp);
        return true;
    }

    @Override
    public boolean sendReq(BaseReq req) {
        if (req instanceof SendAuth.Req) {
            // The user agrees at once: WeChat opens the app's entry activity with a new code.
            Intent intent = new Intent();
            intent.setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(EXTRA_CODE, UUID.nameUUIDFromBytes(ACCOUNT.getBytes()).toString().replace("-", ""));
            intent.putExtra(EXTRA_STATE, ((SendAuth.Req) req).state);
            intent.putExtra(EXTRA_ERR_CODE, 0);
            intent.putExtra(EXTRA_TRANSACTION, req.transaction);
            context.startActivity(intent);
            return true;
        }
        if (req instanceof SendMessageToWX.Req) {
            lastShared = (SendMessageToWX.Req) req;
            return true;
        }
        return false;
    }
}
