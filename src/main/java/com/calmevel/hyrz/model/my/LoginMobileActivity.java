/*
 * Logs in with a phone number and password through MobileLoginRequest. Both fields are only checked
 * for emptiness; everything else is left to the server, whose error codes become a toast through
 * ShowError. A successful login saves the session, which posts a SessionEvent that also closes the
 * login home screen, and this screen finishes. The forgot-password link opens FindPwdActivity.
 */
package com.calmevel.hyrz.model.my;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.BaseActivity;
import com.calmevel.hyrz.network.handler.RequestLogic;
import com.calmevel.hyrz.network.koalahttp.KoalaTaskListener;
import com.calmevel.hyrz.network.request.MobileLoginRequest;
import com.calmevel.hyrz.network.response.SessionResponse;
import com.calmevel.hyrz.utils.PreferencesStore;
import com.calmevel.hyrz.utils.ShowError;
import com.calmevel.hyrz.utils.StringUtils;
import com.calmevel.hyrz.utils.ToastUtil;
import com.calmevel.hyrz.views.MyButton;

public class LoginMobileActivity extends BaseActivity {
    /**
     * All three are looked up in onCreate; login reads the two text fields only when the button is
     * tapped, so it sees whatever is typed at that moment.
     */
    private EditText etPhone, etPwd;
    private MyButton btnLogin;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_mobile);
        etPhone = (EditText) findViewById(R.id.login_mobile_phone);
        etPwd = (EditText) findViewById(R.id.login_mobile_pwd);
        btnLogin = (MyButton) findViewById(R.id.login_mobile_commit);
        // With SRC the focus colour replaces every pixel of the button background, so the
        // drawable's own colours are not kept.
        btnLogin.getBackground().setColorFilter(getResources().getColor(R.color.focus), PorterDuff.Mode.SRC);
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });
        findViewById(R.id.login_mobile_forget_pwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(LoginMobileActivity.this, FindPwdActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * The phone is checked before the password, so with both fields blank only phone_is_empty is
     * shown, and no request is sent until both checks pass.
     */
    private void login() {
        String phoneNum = etPhone.getText().toString();
        String pwd = etPwd.getText().toString();
        if (StringUtils.isEmpty(phoneNum)) {
            ToastUtil.show(R.string.phone_is_empty);
            return;
        }
        if (StringUtils.isEmpty(pwd)) {
            ToastUtil.show(R.string.input_null);
            return;
        }
        // The text goes to the request exactly as typed; nothing here trims it or checks the phone
        // format.
        MobileLoginRequest request = new MobileLoginRequest();
        request.addParams("phone_number", phoneNum);
        request.addParams("password", pwd);
        // Nothing disables the button while a request is pending, so each tap builds and executes
        // a new request.
        new RequestLogic.Builder()
                .setTaskId("mobile_login")
                .setRequest(request)
                .setListener(new KoalaTaskListener<SessionResponse>() {
                    @Override
                    protected void onResponse(SessionResponse result) {
                        // Success is respCode 0; any other code reads respError.code, so an
                        // unsuccessful response is expected to carry respError.
                        if (result.respCode == 0) {
                            // The session is saved before the screen closes, so it is already
                            // stored when the previous screen comes back.
                            PreferencesStore.getInstance().saveSession(result);
                            finish();
                        } else {
                            // On an error the screen stays open with both fields kept, so the user
                            // can correct them and tap again.
                            ToastUtil.show(ShowError.showError(result.respError.code));
                        }
                    }
                }).build().execute();
    }
}
