/*
 * Shows whether the signed-in account is linked to a phone number, WeChat or Weibo, and lets the
 * user link, unlink or change that link; which one is chosen by the "intent_unbind_type" and
 * "intent_isBind" extras read in onCreate. The main button goes through bindClick to either an
 * unlink confirm dialog, a phone bind dialog, a WeChat auth request or the Weibo entry screen. The
 * change button opens the phone-change dialog. Phone flows run request code, then verify code,
 * then bind or change; WeChat and Weibo binds finish when an EventBus subscription delivers
 * tokens. Every successful change ends in getUserInfo, which stores the fresh profile and closes
 * the screen.
 */
package com.calmevel.hyrz.model.my;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.calmevel.hyrz.MainApplication;
import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.BaseActivity;
import com.calmevel.hyrz.model.my.weibo.WBEntryActivity;
import com.calmevel.hyrz.network.handler.RequestLogic;
import com.calmevel.hyrz.network.koalahttp.KoalaTaskListener;
import com.calmevel.hyrz.network.request.BindMobileRequest;
import com.calmevel.hyrz.network.request.BindWeChatRequest;
import com.calmevel.hyrz.network.request.BindWeiBoRequest;
import com.calmevel.hyrz.network.request.ChangePhoneNumberRequest;
import com.calmevel.hyrz.network.request.GetUserInfoRequest;
import com.calmevel.hyrz.network.request.UnBindMobileRequest;
import com.calmevel.hyrz.network.request.UnBindWeChatRequest;
import com.calmevel.hyrz.network.request.UnBindWeiBoRequest;
import com.calmevel.hyrz.network.request.VerificationCodeRequest;
import com.calmevel.hyrz.network.response.GeneralResponse;
import com.calmevel.hyrz.network.response.SessionResponse;
import com.calmevel.hyrz.utils.CountDownTimerUtils;
import com.calmevel.hyrz.utils.PreferencesStore;
import com.calmevel.hyrz.utils.ShowError;
import com.calmevel.hyrz.utils.StringUtils;
import com.calmevel.hyrz.utils.ToastUtil;
import com.calmevel.hyrz.utils.eventbus.EventBus;
import com.calmevel.hyrz.utils.eventbus.Subscription;
import com.calmevel.hyrz.views.MyButton;
import com.calmevel.hyrz.views.MyTextView;
import com.calmevel.hyrz.views.MyToolbar;
import com.facebook.drawee.view.SimpleDraweeView;
import com.tencent.mm.sdk.modelmsg.SendAuth;

/**
 * 第三方
 * 微信
 * 微博
 */

public class UnBindActivity extends BaseActivity {
    private SimpleDraweeView avatar;
    private MyTextView tvUserType;
    private MyButton btn_unbind;
    private MyButton btn_change;
    /**
     * The three EditText fields are reassigned each time a phone dialog is built, so a dialog's
     * callbacks read the views of whichever dialog was inflated last; bind_phone_pwd is assigned
     * only in bindMobileDialog.
     */
    private EditText bind_phone;
    private EditText bind_phone_code;
    private EditText bind_phone_pwd;

    /**
     * Label taken from the intent and compared against the three literal labels in every switch; a
     * value matching none of them leaves the status text unset and makes both buttons do nothing.
     */
    private String type;
    /**
     * Defaults to false when the extra is absent, so the screen then offers to bind rather than
     * unbind.
     */
    private boolean isBind;
    /**
     * Written by both event subscriptions just before they call the matching bind method; a later
     * event overwrites the values of an earlier one.
     */
    String accToken, refToken, uniId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unbund);
        avatar = (SimpleDraweeView) findViewById(R.id.unbund_my_avatar);
        tvUserType = (MyTextView) findViewById(R.id.tv_unbind_type);
        btn_unbind = (MyButton) findViewById(R.id.btn_unbind);
        btn_change = (MyButton) findViewById(R.id.btn_change);
        MyToolbar toolbar = (MyToolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setTitle(getString(R.string.my_edit_profile));
        type = getIntent().getStringExtra("intent_unbind_type");
        isBind = getIntent().getBooleanExtra("intent_isBind", false);
        // Replaces the generic title set just above with the type label, so the toolbar names the
        // account kind being edited.
        toolbar.setTitle(type);
        // Must run after type and isBind are read, because initView switches on both to pick the
        // texts and button visibility.
        initView();
        btn_unbind.setOnClickListener(bindClick);
        btn_change.setOnClickListener(changeClick);
        // Both subscriptions are registered for the life of this screen, so a WeChat or Weibo
        // result posted on the bus reaches bindWeChat or bindWeiBo here; without registration
        // those binds would never be sent.
        EventBus.getDefault().register(bindWxEventSubscription);
        EventBus.getDefault().register(bindWeiboEventSubscription);
    }

    /**
     * A closed screen stops listening, so a later bind from another UnBindActivity is not sent
     * twice.
     */
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(bindWxEventSubscription);
        EventBus.getDefault().unregister(bindWeiboEventSubscription);
        super.onDestroy();
    }

    /**
     * Fills the status text and button label from isBind and type, then hides the change button in
     * every case except a bound phone number.
     */
    private void initView() {
        // The stored profile supplies only the avatar URL shown at the top of the screen.
        SessionResponse userInfo = PreferencesStore.getInstance().getUserInfo();
        if (isBind) {
            btn_unbind.setText("解除绑定");
            switch (type) {
                case "手机号码":
                    tvUserType.setText("手机号码已绑定");
                    break;
                case "微信":
                    tvUserType.setText("微信已绑定");
                    break;
                case "微博":
                    tvUserType.setText("微博已绑定");
                    break;
            }
        } else {
            btn_unbind.setText("立即绑定");
            // With nothing bound there is nothing to change, so the change button is hidden before
            // the type switch.
            btn_change.setVisibility(View.GONE);
            switch (type) {
                case "手机号码":
                    tvUserType.setText("暂未绑定手机号码");
                    break;
                case "微信":
                    tvUserType.setText("暂未绑定微信");
                    break;
                case "微博":
                    tvUserType.setText("暂未绑定微博");
                    break;
            }
        }

        // Tints the main button background with the focus color; SRC mode replaces the drawable's
        // own pixels with that color.
        btn_unbind.getBackground()
                .setColorFilter(getResources().getColor(R.color.focus), PorterDuff.Mode.SRC);

        avatar.setImageURI(userInfo.avatar.url);

        // Runs after the isBind branch, so for WeChat and Weibo the change button is hidden even
        // when bound; only a bound phone number keeps it visible.
        switch (type) {
            case "微信":
            case "微博":
                btn_change.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Routes the main button to the handler for the current type, passing isBind so each handler
     * picks unlink or bind.
     */
    View.OnClickListener bindClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (type) {
                case "手机号码":
                    setMobile(isBind);
                    break;
                case "微信":
                    setWeChat(isBind);
                    break;
                case "微博":
                    setWeiBo(isBind);
                    break;
            }
        }
    };

    /**
     * Only the phone label has a change flow; any other type makes this click a no-op.
     */
    View.OnClickListener changeClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (type) {
                case "手机号码":
                    changeMobileDialog();
                    break;
            }
        }
    };

    /**
     * Bound numbers go to the shared unlink confirm dialog with key "mobile"; unbound ones open
     * the bind dialog that collects number, code and password.
     */
    private void setMobile(boolean isBind) {
        if (isBind) {
            unBindDialog("mobile");

        } else {
            bindMobileDialog();
        }
    }

    /**
     * For an unbound account this only sends the WeChat auth request; the bind itself is sent
     * later by bindWxEventSubscription when a BindWxEvent arrives. The state field tags the
     * request with this screen's name.
     */
    private void setWeChat(boolean isBind) {
        if (isBind) {
            unBindDialog("wechat");
        } else {
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "UnBindActivity";
            // sendReq returns false when the request could not be handed to WeChat, and the user
            // then gets a toast instead of waiting for an event.
            if (!MainApplication.getApp().getWxApi().sendReq(req)) {
                ToastUtil.show("wechat login error");
            }
        }
    }

    /**
     * For an unbound account this opens WBEntryActivity with the bind flag set; the bind request
     * is sent by bindWeiboEventSubscription once a BindWeiboEvent arrives.
     */
    private void setWeiBo(boolean isBind) {
        if (isBind) {
            unBindDialog("weibo");
        } else {
            Intent intent = new Intent();
            intent.putExtra("intent_bind_weibo", true);
            intent.setClass(getApplication(), WBEntryActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Reuses the phone bind layout with the password row hidden; the code button requests a code
     * with reason type 1 and the OK button verifies with type 1, which leads to changeMobile.
     */
    private void changeMobileDialog() {
        LayoutInflater inflater = getLayoutInflater();
        //inflate一个View:
        View dialog = inflater.inflate(R.layout.layout_bind_mobile, (ViewGroup) findViewById(R.id.layout_bind_mobile));
        bind_phone = (EditText) dialog.findViewById(R.id.bind_phone);
        bind_phone_code = (EditText) dialog.findViewById(R.id.bind_phone_code);
        FrameLayout layout_password = (FrameLayout) dialog.findViewById(R.id.layout_password);
        final MyTextView bind_phone_code_btn = (MyTextView) dialog.findViewById(R.id.bind_phone_code_btn);
        // Hiding the row is why bind_phone_pwd is not looked up here and an empty password is
        // passed to verifyCode.
        layout_password.setVisibility(View.GONE);
        bind_phone_code_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPhoneCode(bind_phone.getText().toString(), bind_phone_code_btn, 1);
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.action_update_phone);
        builder.setView(dialog);
        builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // the password field is hidden here and not needed to change the number
                verifyCode(bind_phone.getText().toString(), bind_phone_code.getText().toString(),
                        "", 1);
            }
        });
        // The back button has an empty handler; the dialog still closes, since AlertDialog buttons
        // dismiss it by default.
        builder.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.setIcon(R.mipmap.ic_launcher);
        builder.show();
    }

    /**
     * Same layout as the change dialog but with the password row visible; type 0 is used for both
     * the code request and the verify step, which leads to bindMobile with the entered password.
     */
    private void bindMobileDialog() {
        LayoutInflater inflater = getLayoutInflater();
        //inflate一个View:
        View dialog = inflater.inflate(R.layout.layout_bind_mobile, (ViewGroup) findViewById(R.id.layout_bind_mobile));
        bind_phone = (EditText) dialog.findViewById(R.id.bind_phone);
        bind_phone_pwd = (EditText) dialog.findViewById(R.id.bind_phone_pwd);
        bind_phone_code = (EditText) dialog.findViewById(R.id.bind_phone_code);
        final MyTextView bind_phone_code_btn = (MyTextView) dialog.findViewById(R.id.bind_phone_code_btn);
        bind_phone_code_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPhoneCode(bind_phone.getText().toString(), bind_phone_code_btn, 0);
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.action_bind_phone);
        builder.setView(dialog);
        builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                verifyCode(bind_phone.getText().toString(), bind_phone_code.getText().toString(),
                        bind_phone_pwd.getText().toString(), 0);
            }
        });
        builder.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.setIcon(R.mipmap.ic_launcher);
        builder.show();
    }

    /**
     * Sends an SMS code request for the given number; type 0 sends reason "bind_mobile" and any
     * other value sends "change_phone_number", so the server ties the code to the right flow.
     */
    private void getPhoneCode(String phoneNum, final MyTextView tv, final int type) {
        boolean empty = StringUtils.isEmpty(phoneNum);
        // An empty number stops here with a toast and no request, so the countdown never starts.
        if (empty) {
            ToastUtil.show(R.string.phone_is_empty);
        } else {
            VerificationCodeRequest request = new VerificationCodeRequest(VerificationCodeRequest.GET_CODE);
            request.addParams("phone_number", phoneNum);
            request.addParams("method", "sms");
            if (type == 0) {
                request.addParams("reason", "bind_mobile");
            } else {
                request.addParams("reason", "change_phone_number");
            }
            new RequestLogic.Builder()
                    .setTaskId("Verification_get_code")
                    .setRequest(request)
                    .setListener(new KoalaTaskListener<GeneralResponse>() {
                        @Override
                        protected void onResponse(GeneralResponse result) {
                            // A respCode of 0 means success; the timer then runs on the code
                            // button for 60000 ms with 1000 ms ticks, that is 60 ticks over one
                            // minute. Any other code shows the server error mapped by ShowError.
                            if (result.respCode == 0) {
                                CountDownTimerUtils mCountDownTimerUtils =
                                        new CountDownTimerUtils(tv, 60000, 1000);
                                mCountDownTimerUtils.start();
                            } else {
                                ToastUtil.show(ShowError.showError(result.respError.code));
                            }
                        }
                    }).build().execute();
        }
    }

    /**
     * Checks the entered code against the server using the same reason mapping as getPhoneCode;
     * phoneNum, pwd and type are final so the callback can use them to choose the next step.
     */
    private void verifyCode(final String phoneNum, String code, final String pwd, final int type) {
        VerificationCodeRequest request = new VerificationCodeRequest(VerificationCodeRequest.VERIFY_CODE);
        request.addParams("phone_number", phoneNum);
        request.addParams("code", code);
        if (type == 0) {
            request.addParams("reason", "bind_mobile");
        } else {
            request.addParams("reason", "change_phone_number");
        }
        new RequestLogic.Builder()
                .setTaskId("Verification_verify_code")
                .setRequest(request)
                .setListener(new KoalaTaskListener<GeneralResponse>() {
                    @Override
                    protected void onResponse(GeneralResponse result) {
                        // Only a verified code continues: type 0 binds the number with the
                        // password, any other type changes the number; a failure shows the mapped
                        // error and stops the chain.
                        if (result.respCode == 0) {
                            if (type == 0) {
                                bindMobile(phoneNum, pwd);
                            } else {
                                changeMobile(phoneNum);
                            }
                        } else {
                            ToastUtil.show(ShowError.showError(result.respError.code));
                        }
                    }
                }).build().execute();
    }

    /**
     * Binds the verified number with the chosen password; the task id includes the number, so
     * binds for different numbers get different ids.
     */
    private void bindMobile(String phoneNumber, String pwd) {
        BindMobileRequest request = new BindMobileRequest();
        request.addParams("phone_number", phoneNumber);
        request.addParams("password", pwd);
        new RequestLogic.Builder()
                .setTaskId("bindMobile" + phoneNumber)
                .setRequest(request)
                .setListener(new KoalaTaskListener<GeneralResponse>() {
                    @Override
                    protected void onResponse(GeneralResponse result) {
                        if (result.respCode == 0) {
                            // Success refreshes the stored profile through getUserInfo, which also
                            // closes the screen.
                            getUserInfo();
                        } else {
                            ToastUtil.show(ShowError.showError(result.respError.code));
                        }
                    }
                }).build().execute();
    }

    /**
     * The type parameter here is the request key passed by the setX methods, not the label field;
     * "mobile", "wechat" and "weibo" each pick one unlink call, and any other key makes OK do
     * nothing.
     */
    private void unBindDialog(final String type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.action_unbind);
        builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (type.equals("mobile")) {
                    unBindMobile();
                } else if (type.equals("wechat")) {
                    unBindWeChat();
                } else if (type.equals("weibo")) {
                    unBindWeiBo();
                }
            }
        });
        builder.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.setIcon(R.mipmap.ic_launcher);
        builder.show();
    }

    /**
     * Sends the unlink request with no parameters; the server works out which account is meant,
     * and success goes on to getUserInfo.
     */
    private void unBindMobile() {
        UnBindMobileRequest request = new UnBindMobileRequest();
        new RequestLogic.Builder()
                .setTaskId("unbindMobile")
                .setRequest(request)
                .setListener(new KoalaTaskListener<GeneralResponse>() {
                    @Override
                    protected void onResponse(GeneralResponse result) {
                        if (result.respCode == 0) {
                            getUserInfo();
                        } else {
                            ToastUtil.show(ShowError.showError(result.respError.code));
                        }
                    }
                }).build().execute();
    }

    /**
     * Called only after verifyCode succeeds with a non-zero type; sends the new number and, when
     * respCode is 0, refreshes the profile and closes the screen; otherwise shows the mapped error.
     */
    private void changeMobile(String phoneNumber) {
        ChangePhoneNumberRequest request = new ChangePhoneNumberRequest();
        request.addParams("phone_number", phoneNumber);
        new RequestLogic.Builder()
                .setTaskId("change_number")
                .setRequest(request)
                .setListener(new KoalaTaskListener<GeneralResponse>() {
                    @Override
                    protected void onResponse(GeneralResponse result) {
                        if (result.respCode == 0) {
                            getUserInfo();
                        } else {
                            ToastUtil.show(ShowError.showError(result.respError.code));
                        }

                    }
                }).build().execute();
    }

    /**
     * Sends the WeChat tokens from bindWxEventSubscription; the id arrives as the event's unionid
     * and is sent under the key "uid".
     */
    private void bindWeChat(String wxAccToken, String wxRefToken, String wxUniId) {
        BindWeChatRequest request = new BindWeChatRequest();
        request.addParams("access_token", wxAccToken);
        request.addParams("refresh_token", wxRefToken);
        request.addParams("uid", wxUniId);
        new RequestLogic.Builder()
                .setTaskId("bindWeChat")
                .setRequest(request)
                .setListener(new KoalaTaskListener<GeneralResponse>() {
                    @Override
                    protected void onResponse(GeneralResponse result) {
                        if (result.respCode == 0) {
                            getUserInfo();
                        } else {
                            ToastUtil.show(ShowError.showError(result.respError.code));
                        }
                    }
                }).build().execute();
    }

    /**
     * Same shape as bindWeChat with the Weibo request class; all three values come from
     * bindWeiboEventSubscription.
     */
    private void bindWeiBo(String wbAccToken, String wbRefToken, String wbUniId) {
        BindWeiBoRequest request = new BindWeiBoRequest();
        request.addParams("access_token", wbAccToken);
        request.addParams("refresh_token", wbRefToken);
        request.addParams("uid", wbUniId);
        new RequestLogic.Builder()
                .setTaskId("bindWeibo")
                .setRequest(request)
                .setListener(new KoalaTaskListener<GeneralResponse>() {
                    @Override
                    protected void onResponse(GeneralResponse result) {
                        if (result.respCode == 0) {
                            getUserInfo();
                        } else {
                            ToastUtil.show(ShowError.showError(result.respError.code));
                        }
                    }
                }).build().execute();
    }

    /**
     * Unlinks WeChat after the confirm dialog; success refreshes the profile, failure shows the
     * mapped error and keeps the screen open.
     */
    private void unBindWeChat() {
        UnBindWeChatRequest request = new UnBindWeChatRequest();
        new RequestLogic.Builder()
                .setTaskId("unBindWeChat")
                .setRequest(request)
                .setListener(new KoalaTaskListener<GeneralResponse>() {
                    @Override
                    protected void onResponse(GeneralResponse result) {
                        if (result.respCode == 0) {
                            getUserInfo();
                        } else {
                            ToastUtil.show(ShowError.showError(result.respError.code));
                        }

                    }
                }).build().execute();
    }

    /**
     * Unlinks Weibo the same way as unBindWeChat, with its own request class and task id.
     */
    private void unBindWeiBo() {
        UnBindWeiBoRequest request = new UnBindWeiBoRequest();
        new RequestLogic.Builder()
                .setTaskId("unBindWeiBo")
                .setRequest(request)
                .setListener(new KoalaTaskListener<GeneralResponse>() {
                    @Override
                    protected void onResponse(GeneralResponse result) {
                        if (result.respCode == 0) {
                            getUserInfo();
                        } else {
                            ToastUtil.show(ShowError.showError(result.respError.code));
                        }
                    }
                }).build().execute();
    }

    /**
     * Shared end of every successful bind, unbind or change: fetches the profile again so later
     * screens read the new link state from PreferencesStore.
     */
    private void getUserInfo() {
        GetUserInfoRequest request = new GetUserInfoRequest();
        new RequestLogic.Builder()
                .setTaskId("GetUserInfo")
                .setRequest(request)
                .setListener(new KoalaTaskListener<SessionResponse>() {
                    @Override
                    protected void onResponse(SessionResponse result) {
                        // The response is stored before finish, so the screen that opens next
                        // reads the updated profile and not the one loaded in initView. An error
                        // answer is shown and stored nowhere.
                        if (result.respCode == 0) {
                            PreferencesStore.getInstance().saveUserInfo(result);
                            ToastUtil.show(R.string.success);
                            finish();
                        } else {
                            ToastUtil.show(ShowError.showError(result.respError.code));
                        }
                    }
                }).build().execute();

    }

    /**
     * Copies the three token values from the event into the shared fields and sends the WeChat
     * bind at once; each event received while registered triggers one bind request.
     */
    Subscription<BindWxEvent> bindWxEventSubscription = new Subscription<BindWxEvent>() {
        @Override
        public void handleMessage(BindWxEvent event) {
            accToken = event.access_token;
            refToken = event.refresh_token;
            uniId = event.unionid;
            bindWeChat(accToken, refToken, uniId);
        }
    };

    /**
     * Does for Weibo what the WeChat subscription does, taking the same three field names from
     * BindWeiboEvent and sending them to bindWeiBo.
     */
    Subscription<BindWeiboEvent> bindWeiboEventSubscription = new Subscription<BindWeiboEvent>() {
        @Override
        public void handleMessage(BindWeiboEvent event) {
            accToken = event.access_token;
            refToken = event.refresh_token;
            uniId = event.unionid;
            bindWeiBo(accToken, refToken, uniId);
        }
    };
}
