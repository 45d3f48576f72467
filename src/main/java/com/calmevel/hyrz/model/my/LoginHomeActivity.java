/*
 * Entry screen for signing in, opened as a modal page. It offers WeChat, Weibo and phone login,
 * plus phone registration unless "intent_is_hide_register" is true. WeChat and Weibo hand back
 * their tokens as a ThirdPartyLoginEvent, which this screen alone subscribes to: the tokens are sent
 * to the matching login endpoint, and an account the server does not know yet ("unbound_account")
 * goes on to ModifyNicknameActivity to register with the same tokens. Any SessionEvent, from here
 * or from another screen, closes it.
 */
package com.calmevel.hyrz.model.my;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.calmevel.hyrz.MainApplication;
import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.BaseActivity;
import com.calmevel.hyrz.model.my.weibo.WBEntryActivity;
import com.calmevel.hyrz.network.handler.RequestLogic;
import com.calmevel.hyrz.network.koalahttp.KoalaTaskListener;
import com.calmevel.hyrz.network.request.RegistrationsRequest;
import com.calmevel.hyrz.network.request.SessionsRequest;
import com.calmevel.hyrz.network.response.SessionResponse;
import com.calmevel.hyrz.utils.PreferencesStore;
import com.calmevel.hyrz.utils.ShowError;
import com.calmevel.hyrz.utils.ToastUtil;
import com.calmevel.hyrz.utils.eventbus.EventBus;
import com.calmevel.hyrz.utils.eventbus.Subscription;
import com.tencent.mm.sdk.modelmsg.SendAuth;

public class LoginHomeActivity extends BaseActivity {
    /**
     * Server error code for third-party tokens that belong to no account yet; such a login turns
     * into a registration.
     */
    private static final String UNREGISTERED = "unbound_account";

    /**
     * Passed on unchanged to the registration screens; null when opened without a code.
     */
    private String invitation;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_home);
        invitation = getIntent().getStringExtra("intent_invitation");
        if (getIntent().getBooleanExtra("intent_is_hide_register", false)) {
            findViewById(R.id.login_home_register).setVisibility(View.GONE);
        }
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.login_home_wechat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // WXEntryActivity receives the auth code and posts the ThirdPartyLoginEvent.
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "LoginHomeActivity";
                if (!MainApplication.getApp().getWxApi().sendReq(req)) {
                    ToastUtil.show("wechat login error");
                }
            }
        });
        findViewById(R.id.login_home_weibo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without "intent_bind_weibo" WBEntryActivity posts a ThirdPartyLoginEvent.
                Intent intent = new Intent();
                intent.setClass(LoginHomeActivity.this, WBEntryActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.login_home_mobile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(LoginHomeActivity.this, LoginMobileActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.login_home_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("intent_invitation", invitation);
                intent.setClass(LoginHomeActivity.this, RegisterMobileActivity.class);
                startActivity(intent);
            }
        });
        EventBus.getDefault().register(thirdPartyLoginSubscription);
        EventBus.getDefault().register(sessionSubscription);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(thirdPartyLoginSubscription);
        EventBus.getDefault().unregister(sessionSubscription);
        super.onDestroy();
    }

    /**
     * Logs in with the third-party tokens; the id goes under "uid", as in the bind requests.
     */
    private void thirdPartyLogin(final ThirdPartyLoginEvent event) {
        SessionsRequest request = new SessionsRequest(event.method);
        request.addParams("access_token", event.access_token);
        request.addParams("refresh_token", event.refresh_token);
        request.addParams("uid", event.unionid);
        new RequestLogic.Builder()
                .setTaskId("third_party_login")
                .setRequest(request)
                .setListener(new KoalaTaskListener<SessionResponse>() {
                    @Override
                    protected void onResponse(SessionResponse result) {
                        if (result.respCode == 0) {
                            PreferencesStore.getInstance().saveSession(result);
                            finish();
                        } else if (UNREGISTERED.equals(result.respError.code)) {
                            register(event);
                        } else {
                            ToastUtil.show(ShowError.showError(result.respError.code));
                        }
                    }
                }).build().execute();
    }

    /**
     * Hands a registration request carrying the same tokens to ModifyNicknameActivity, which
     * pre-fills the nickname and avatar from "username" and "avatar_url".
     */
    private void register(ThirdPartyLoginEvent event) {
        RegistrationsRequest request = new RegistrationsRequest(event.method);
        request.addParams("access_token", event.access_token);
        request.addParams("refresh_token", event.refresh_token);
        request.addParams("uid", event.unionid);
        request.addParams("username", event.nickname);
        request.addParams("avatar_url", event.headerUrl);
        Intent intent = new Intent();
        intent.putExtra("intent_register_type", request);
        intent.putExtra("intent_invitation", invitation);
        intent.putExtra("intent_wx_header_url", event.headerUrl);
        intent.setClass(LoginHomeActivity.this, ModifyNicknameActivity.class);
        startActivity(intent);
    }

    private Subscription<ThirdPartyLoginEvent> thirdPartyLoginSubscription = new Subscription<ThirdPartyLoginEvent>() {
        @Override
        public void handleMessage(ThirdPartyLoginEvent event) {
            thirdPartyLogin(event);
        }
    };

    /**
     * A login finished anywhere (phone login, registration) closes this screen.
     */
    private Subscription<SessionEvent> sessionSubscription = new Subscription<SessionEvent>() {
        @Override
        public void handleMessage(SessionEvent event) {
            finish();
        }
    };
}
