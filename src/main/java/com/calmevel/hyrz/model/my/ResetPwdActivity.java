/*
 * Lets the user set a new password for the phone number passed in the "intent_phone_num" extra,
 * then sends them to LoginMobileActivity. Clicking commit checks the two password fields, and if
 * they match it posts a reset request with the phone number and the new password. Server errors
 * become toasts through ShowError.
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
import com.calmevel.hyrz.network.request.ResetPwdRequest;
import com.calmevel.hyrz.network.response.GeneralResponse;
import com.calmevel.hyrz.utils.ShowError;
import com.calmevel.hyrz.utils.StringUtils;
import com.calmevel.hyrz.utils.ToastUtil;
import com.calmevel.hyrz.views.MyButton;

public class ResetPwdActivity extends BaseActivity {
    private EditText etNewPwd,etPwdAgain;
    private MyButton btnCommit;
    private String phoneNum;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_pwd);
        etNewPwd = (EditText) findViewById(R.id.et_input_new_pwd);
        etPwdAgain = (EditText) findViewById(R.id.et_input_pwd_again);
        btnCommit = (MyButton) findViewById(R.id.btn_reset_pwd_commit);
        btnCommit.getBackground().setColorFilter(getResources()
                .getColor(R.color.focus), PorterDuff.Mode.SRC);
        phoneNum = getIntent().getStringExtra("intent_phone_num");
        btnCommit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetPwd();
            }
        });
    }

    private void resetPwd() {
        String newPwd = etNewPwd.getText().toString();
        String pwdAgain = etPwdAgain.getText().toString();
        // The empty toast appears only when both fields are empty. If just one is empty, for
        // example "abc" and "", the check falls through to the mismatch branch instead.
        if(StringUtils.isEmpty(newPwd) && StringUtils.isEmpty(pwdAgain)){
            ToastUtil.show(R.string.input_null);
        }else if(!newPwd.equals(pwdAgain)){
            ToastUtil.show(R.string.pwd_not_equal);
        }else {
            // Reached only when both fields hold the same non-empty text.
            ResetPwdRequest request = new ResetPwdRequest();
            request.addParams("phone_number", phoneNum);
            request.addParams("new_password", newPwd);
            new RequestLogic.Builder()
                    .setTaskId("reset_password ")
                    .setRequest(request)
                    .setListener(new KoalaTaskListener<GeneralResponse>() {
                        @Override
                        protected void onResponse(GeneralResponse result) {
                            if (result.respCode == 0) {
                                ToastUtil.show(R.string.reset_pwd_success);
                                Intent intent = new Intent();
                                intent.setClass(ResetPwdActivity.this, LoginMobileActivity.class);
                                startActivity(intent);
                                // Finishing keeps the reset screen out of the back stack after a
                                // successful reset.
                                finish();
                            } else {
                                ToastUtil.show(ShowError.showError(result.respError.code));
                            }
                        }
                    })
                    .build().execute();
        }
    }
}
