/*
 * Registers a phone number in two steps: the user first asks for an SMS code for that number, then
 * submits the code for verification. A successful code request starts a 60-second countdown on the
 * get-code view. A successful verification builds a RegistrationsRequest holding the phone number
 * and passes it, with the invitation from the launching intent, to ModifyNicknameActivity, where
 * registration continues. Server failures on either call become a toast through ShowError, using
 * the response's error code.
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
import com.calmevel.hyrz.network.request.RegistrationsRequest;
import com.calmevel.hyrz.network.request.VerificationCodeRequest;
import com.calmevel.hyrz.network.response.GeneralResponse;
import com.calmevel.hyrz.utils.CountDownTimerUtils;
import com.calmevel.hyrz.utils.ShowError;
import com.calmevel.hyrz.utils.StringUtils;
import com.calmevel.hyrz.utils.ToastUtil;
import com.calmevel.hyrz.views.MyButton;
import com.calmevel.hyrz.views.MyTextView;

public class RegisterMobileActivity extends BaseActivity {
    private MyButton btnSubmit;
    private EditText etPhone;
    private EditText etCode;
    private MyTextView tvGetPhoneCode;
    /**
     * Read once from the launching intent and passed unchanged to the next screen.
     */
    private String invitation;
    private String phoneNum;
    private String code;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_mobile);
        invitation = getIntent().getStringExtra("intent_invitation");
        btnSubmit = (MyButton) findViewById(R.id.btn_register_submit);
        etPhone = (EditText) findViewById(R.id.register_phone);
        etCode = (EditText) findViewById(R.id.register_phone_code);
        tvGetPhoneCode = (MyTextView) findViewById(R.id.register_phone_code_btn);

        // SRC mode replaces the button background's pixels with the focus color rather than
        // blending with them.
        btnSubmit.getBackground().setColorFilter(getResources()
                .getColor(R.color.focus), PorterDuff.Mode.SRC);

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        tvGetPhoneCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPhoneCode();
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifyCode();
            }
        });
    }

    private void getPhoneCode() {
        phoneNum = etPhone.getText().toString();
        // Only emptiness is checked here; the number's format is left to the server's response.
        boolean empty = StringUtils.isEmpty(phoneNum);
        if (empty) {
            ToastUtil.show(R.string.phone_is_empty);
        } else {
            // The same request class is built with 0 here and with 1 in verifyCode; the two calls
            // differ by this argument and their params.
            VerificationCodeRequest request = new VerificationCodeRequest(VerificationCodeRequest.GET_CODE);
            request.addParams("phone_number", phoneNum);
            request.addParams("method", "sms");
            request.addParams("reason", "registration");
            new RequestLogic.Builder()
                    .setTaskId("Verification_get_code")
                    .setRequest(request)
                    .setListener(new KoalaTaskListener<GeneralResponse>() {
                        @Override
                        protected void onResponse(GeneralResponse result) {
                            if (result.respCode == 0) {
                                // 60000 ms in total with a 1000 ms tick gives 60 one-second
                                // updates on the get-code view.
                                CountDownTimerUtils mCountDownTimerUtils = new CountDownTimerUtils(tvGetPhoneCode, 60000, 1000);
                                mCountDownTimerUtils.start();
                            } else {
                                ToastUtil.show(ShowError.showError(result.respError.code));
                            }
                        }
                    })
                    .build().execute();
        }
    }

    private void verifyCode() {
        // The phone number is read again from the field, so the number sent for verification is
        // whatever the field holds now, which may differ from the one the code was sent to.
        phoneNum = etPhone.getText().toString();
        code = etCode.getText().toString();
        boolean empty = StringUtils.isEmpty(code);
        if (empty) {
            ToastUtil.show(R.string.verifyCode_is_empty);
        } else {
            VerificationCodeRequest request = new VerificationCodeRequest(VerificationCodeRequest.VERIFY_CODE);
            request.addParams("phone_number", phoneNum);
            request.addParams("code", code);
            request.addParams("reason", "registration");
            new RequestLogic.Builder()
                    .setTaskId("Verification_verify_code")
                    .setRequest(request)
                    .setListener(new KoalaTaskListener<GeneralResponse>() {
                        @Override
                        protected void onResponse(GeneralResponse result) {
                            if (result.respCode == 0) {
                                Intent intent = new Intent();
                                // Passing the request through the intent requires
                                // RegistrationsRequest to be Serializable or Parcelable, since
                                // those are the only putExtra overloads that accept such an
                                // object.
                                intent.putExtra("intent_register_type", getRegisterRequest());
                                intent.putExtra("intent_invitation", invitation);
                                intent.setClass(RegisterMobileActivity.this, ModifyNicknameActivity.class);
                                startActivity(intent);
                                // Finishing removes this screen from the back stack, so going back
                                // from the nickname step does not return here.
                                finish();
                            } else {
                                ToastUtil.show(ShowError.showError(result.respError.code));
                            }
                        }
                    })
                    .build().execute();
        }
    }

    private RegistrationsRequest getRegisterRequest() {
        // Reads the field a third time; the request only gets the phone number, and later steps
        // add the rest.
        phoneNum = etPhone.getText().toString();
        RegistrationsRequest request = new RegistrationsRequest(RegistrationsRequest.MOBILE);
        request.addParams("phone_number", phoneNum);
        return request;
    }
}
