/*
 * Handles the first step of a password reset. The user enters a phone number and asks for an SMS
 * code, then submits the code to be checked. Both steps use VerificationCodeRequest, built with 0
 * when sending and 1 when verifying, and both read the phone number from the field at the moment
 * of the click. After a successful check, the number is passed to ResetPwdActivity and this screen
 * closes.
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
import com.calmevel.hyrz.network.request.VerificationCodeRequest;
import com.calmevel.hyrz.network.response.GeneralResponse;
import com.calmevel.hyrz.utils.CountDownTimerUtils;
import com.calmevel.hyrz.utils.ShowError;
import com.calmevel.hyrz.utils.StringUtils;
import com.calmevel.hyrz.utils.ToastUtil;
import com.calmevel.hyrz.views.MyButton;
import com.calmevel.hyrz.views.MyTextView;

public class FindPwdActivity extends BaseActivity {
    private EditText etMobile,etCode;
    private String phoneNum;
    private String code;
    private MyButton commit;
    private MyTextView tvGetCode;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_pwd);
        etMobile = (EditText) findViewById(R.id.find_pwd_phone);
        etCode = (EditText) findViewById(R.id.find_pwd_code);
        commit = (MyButton) findViewById(R.id.find_pwd_commit);
        tvGetCode = (MyTextView) findViewById(R.id.find_pwd_code_btn);
        // Tints the commit button's background with the focus colour. SRC mode draws that colour
        // in place of the drawable's own pixels.
        commit.getBackground().setColorFilter(getResources().getColor(R.color.focus), PorterDuff.Mode.SRC);
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        tvGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPhoneCode();
            }
        });
        commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifyCode();
            }
        });
    }

    private void getPhoneCode(){
        // The field value is kept in phoneNum and only checked for emptiness. Its format is left
        // to the server.
        phoneNum = etMobile.getText().toString();
        boolean isEmpty = StringUtils.isEmpty(phoneNum);
        if(isEmpty){
            ToastUtil.show(R.string.phone_is_empty);
            return;
        }
        // Sends a reset_password code by SMS to the entered number.
        VerificationCodeRequest request = new VerificationCodeRequest(VerificationCodeRequest.GET_CODE);
        request.addParams("phone_number", phoneNum);
        request.addParams("method", "sms");
        request.addParams("reason", "reset_password");
        new RequestLogic.Builder()
                .setTaskId("Verification_get_code")
                .setRequest(request)
                .setListener(new KoalaTaskListener<GeneralResponse>() {
                    @Override
                    protected void onResponse(GeneralResponse response) {
                        if(response.respCode == 0){
                            // The countdown on the button runs 60000 ms in 1000 ms ticks, 60
                            // steps. It starts only after the server accepts the send request.
                            CountDownTimerUtils mCountDownTimerUtils = new CountDownTimerUtils(tvGetCode, 60000, 1000);
                            mCountDownTimerUtils.start();
                        }else{
                            // Non-zero responses are turned into a message by ShowError from the
                            // server's error code.
                            ToastUtil.show(ShowError.showError(response.respError.code));
                        }
                    }
                }).build().execute();
    }

    private void verifyCode(){
        // The phone number is read again here, so the check uses whatever the field holds now.
        // Only the code is checked for emptiness, not the number.
        phoneNum = etMobile.getText().toString();
        code = etCode.getText().toString();
        boolean isEmpty = StringUtils.isEmpty(code);
        if(isEmpty){
            ToastUtil.show(R.string.verifyCode_is_empty);
            return;
        }
        VerificationCodeRequest request = new VerificationCodeRequest(VerificationCodeRequest.VERIFY_CODE);
        request.addParams("phone_number", phoneNum);
        request.addParams("code", code);
        request.addParams("reason", "reset_password");
        new RequestLogic.Builder()
                .setTaskId("Verification_verify_code")
                .setRequest(request)
                .setListener(new KoalaTaskListener<GeneralResponse>() {
                    @Override
                    protected void onResponse(GeneralResponse response) {
                        if(response.respCode == 0){
                            Intent intent = new Intent();
                            // On success the verified number is passed on under
                            // "intent_phone_num".
                            intent.putExtra("intent_phone_num",phoneNum);
                            intent.setClass(FindPwdActivity.this,ResetPwdActivity.class);
                            startActivity(intent);
                            // Closing this screen means going back from the reset screen does not
                            // return here.
                            finish();
                        }else{
                            ToastUtil.show(ShowError.showError(response.respError.code));
                        }
                    }
                }).build().execute();
    }
}
