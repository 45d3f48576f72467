/*
 * Receives WeChat SDK callbacks: onCreate and onNewIntent hand the incoming intent to the
 * application's WeChat API, which calls back onReq or onResp. A successful SendAuth response
 * starts two chained HTTP requests, code to access token and then token to user info, and reports
 * the results through EventBus as BindWxEvent and ThirdPartyLoginEvent. The activity finishes
 * right after dispatching, without waiting for the requests.
 */
package com.calmevel.hyrz.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.calmevel.hyrz.MainApplication;
import com.calmevel.hyrz.model.my.BindWxEvent;
import com.calmevel.hyrz.model.my.ThirdPartyLoginEvent;
import com.calmevel.hyrz.network.handler.RequestLogic;
import com.calmevel.hyrz.network.koalahttp.KoalaTaskListener;
import com.calmevel.hyrz.network.request.SessionsRequest;
import com.calmevel.hyrz.network.request.WXAccessTokenRequest;
import com.calmevel.hyrz.network.request.WXUserInfoRequest;
import com.calmevel.hyrz.network.response.WXAccessTokenResponse;
import com.calmevel.hyrz.network.response.WXUserInfoResponse;
import com.calmevel.hyrz.utils.PreferencesStore;
import com.calmevel.hyrz.utils.eventbus.EventBus;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {


    private String appId;
    private String appSecret;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // App id and secret are read from the application's manifest meta-data; if the package
            // lookup throws, both stay null and are still passed on below.
            appId = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("wechat_app_id");
            appSecret = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("wechat_secret");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        MainApplication.getApp().getWxApi().registerApp(appId);
        MainApplication.getApp().getWxApi().handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest intent rather than the one that
        // launched the activity.
        setIntent(intent);
        MainApplication.getApp().getWxApi().handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Only a successful authorization response is handled; any other response type or error
        // code just closes the activity.
        if (baseResp instanceof SendAuth.Resp && baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
            WXAccessTokenRequest accessTokenRequest = new WXAccessTokenRequest();
            accessTokenRequest.addParams("appid", appId);
            accessTokenRequest.addParams("secret", appSecret);
            accessTokenRequest.addParams("code", ((SendAuth.Resp) baseResp).code);
            // These four parameters form the authorization-code exchange whose response supplies
            // access_token, refresh_token, openid and unionid.
            accessTokenRequest.addParams("grant_type", "authorization_code");
            new RequestLogic.Builder().setTaskId("wechat_login").setRequest(accessTokenRequest)
                    .setListener(new KoalaTaskListener<WXAccessTokenResponse>(KoalaTaskListener.MODE.BACKGROUND) {
                        @Override
                        protected void onResponse(WXAccessTokenResponse result) {
                            // With a stored session the tokens are also posted as a BindWxEvent;
                            // the user-info request and login event below follow either way.
                            if (PreferencesStore.getInstance().getSession() != null) {
                                EventBus.getDefault().post(new BindWxEvent(result.access_token, result.refresh_token, result.unionid));
                            }
                            WXUserInfoRequest wxUserInfoRequest = new WXUserInfoRequest();
                            // openid from the token response identifies the user for the user-info
                            // call.
                            wxUserInfoRequest.addParams("access_token", result.access_token).addParams("openid", result.openid);
                            new RequestLogic.Builder().setTaskId("wechat_userinfo").setRequest(wxUserInfoRequest)
                                    .setListener(new KoalaTaskListener<WXUserInfoResponse>() {
                                        @Override
                                        protected void onResponse(WXUserInfoResponse userInfo) {
                                            // The login event combines the token response,
                                            // captured from the outer callback, with nickname and
                                            // headimgurl from the user-info response.
                                            EventBus.getDefault().post(new ThirdPartyLoginEvent(SessionsRequest.WECHAT, result.access_token, result.refresh_token, result.unionid, userInfo.nickname, userInfo.headimgurl));
                                        }
                                    }).build().execute();
                        }

                    }).build().execute();
        }
        // The requests complete through their listeners after this activity has closed; nothing in
        // those listeners touches the activity.
        finish();
    }
}
