/*
 * Runs a Weibo single-sign-on authorization as soon as the activity is created, turns the result
 * into an app event, and closes. onCreate reads the app id, redirect URL and scope from manifest
 * meta-data, builds the SDK handler and starts authorize. onActivityResult passes the result the
 * SDK gets back to that same handler. On success, the token and uid go into a profile request, and
 * its response posts either a bind event or a third-party login event on the app's EventBus.
 */
package com.calmevel.hyrz.model.my.weibo;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.calmevel.hyrz.controller.BaseActivity;
import com.calmevel.hyrz.model.my.BindWeiboEvent;
import com.calmevel.hyrz.model.my.ThirdPartyLoginEvent;
import com.calmevel.hyrz.network.handler.RequestLogic;
import com.calmevel.hyrz.network.koalahttp.KoalaTaskListener;
import com.calmevel.hyrz.network.request.SessionsRequest;
import com.calmevel.hyrz.network.request.WBAccessInfoRequest;
import com.calmevel.hyrz.network.response.WBAccessInfoResponse;
import com.calmevel.hyrz.utils.ToastUtil;
import com.calmevel.hyrz.utils.eventbus.EventBus;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

public class WBEntryActivity extends BaseActivity
{
    private AuthInfo mAuthInfo;
    /**
     * Kept in a field so onActivityResult can forward the authorization result to the same handler
     * that authorize was called on.
     */
    private SsoHandler mSsoHandler;
    private String appId;
    private String appUrl;
    private String appScope;
    /**
     * True when the caller sent intent_bind_weibo; it chooses whether success posts a
     * BindWeiboEvent or a ThirdPartyLoginEvent.
     */
    private boolean bindWeibo;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        bindWeibo = getIntent().getBooleanExtra("intent_bind_weibo",false);
        try {
            // If the package lookup throws, all three values stay null and the handler is still
            // built with them.
            appId = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("weibo_app_id");
            appUrl = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("weibo_redirect_url");
            appScope = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("weibo_scope");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        mAuthInfo = new AuthInfo(this,appId, appUrl, appScope);
        mSsoHandler = new SsoHandler(this, mAuthInfo);
        mSsoHandler.authorize(new WeiboAuthListener() {
            @Override
            public void onComplete(final Bundle bundle) {
                // The token, refresh token, uid and userName come from the bundle the SDK
                // delivers; only access_token and uid are sent as request parameters.
                String access_token = bundle.getString("access_token");
                final String refresh_token = bundle.getString("refresh_token");
                final String uid = bundle.getString("uid");
                final String userName = bundle.getString("userName");
                WBAccessInfoRequest request = new WBAccessInfoRequest();
                request.addParams("access_token",access_token);
                request.addParams("uid",uid);
                new RequestLogic.Builder()
                        .setTaskId("weibo_login")
                        .setRequest(request)
                        .setListener(new KoalaTaskListener<WBAccessInfoResponse>() {
                            @Override
                            protected void onResponse(WBAccessInfoResponse result)
                            {
                                // The avatar stays empty unless respCode is 0, so a failed profile
                                // lookup still leads to a login event, just without a picture.
                                String avatar = "";
                                if(result.respCode == 0)
                                    avatar = result.avatar_large;
                                // The bind event carries only the tokens and uid; the login event
                                // also carries the platform constant, userName and avatar.
                                if(bindWeibo) {
                                    EventBus.getDefault().post(new BindWeiboEvent(access_token, refresh_token, uid));
                                }else {
                                    EventBus.getDefault().post(new ThirdPartyLoginEvent(SessionsRequest.WEIBO, access_token, refresh_token, uid, userName, avatar));
                                }
                                // On both branches the activity closes only after its event has
                                // been posted.
                                finish();
                            }
                        }).build().execute();
            }

            @Override
            public void onWeiboException(WeiboException e) {
                // An SDK error shows its message as a toast and closes the activity; onCancel
                // below closes it without a message.
                ToastUtil.show(e.getMessage());
                finish();
            }

            @Override
            public void onCancel() {
                finish();
            }
        });
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding is skipped if the handler was never created.
        if (mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
        // The activity finishes right after forwarding, whatever the result code is.
        finish();
    }
}
