/*
 * Stand-in for the Weibo client behind com.sina.weibo.sdk.api.share.IWeiboShareAPI (Weibo Android
 * SDK 3.1.x): there is no Weibo client, so a share is kept in lastShared and answered as a success
 * to the sending activity (a new Intent to its onNewIntent). Without a token the user first signs
 * in on the web, which hands the listener a fresh token.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

public class WeiboShareStandIn implements IWeiboShareAPI {
    private static final String EXTRA_ERR_CODE = "stand_in_weibo_err_code";
    private static final String EXTRA_ERR_MSG = "stand_in_weibo_err_msg";
    private static final String EXTRA_TRANSACTION = "stand_in_weibo_transaction";

    /** The last share request, as the Weibo client would have received it. */
    public static volatile BaseRequest lastShared;

    @Override
    public boolean registerApp() {
        return true;
    }

    @Override
    public boolean sendRequest(Activity activity, BaseRequest request, AuthInfo authInfo, String token, WeiboAuthListener listener) {
        if (TextUtils.isEmpty(token) && listener != null) {
            listener.onComplete(SsoHandler.newTokenValues());
        }
        lastShared = request;
        Intent answer = new Intent(activity, activity.getClass());
        answer.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        answer.putExtra(EXTRA_ERR_CODE, 0);
        answer.putExtra(EXTRA_ERR_MSG, "ok");
        answer.putExtra(EXTRA_TRANSACTION, request.transaction);
        activity.startActivity(answer);
        return true;
    }

    @Override
    public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
        if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
            return false;
        }
        BaseResponse response = new BaseResponse();
        response.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
        response.errMsg = intent.getStringExtra(EXTRA_ERR_MSG);
        response.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
        handler.onResponse(response);
        return true;
    }
}
