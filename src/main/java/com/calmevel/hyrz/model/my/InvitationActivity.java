/*
 * Asks for a six-character invitation code and checks it with the server as soon as the sixth
 * character is typed. A valid code locks the field and opens LoginHomeActivity with the code and
 * with registration shown. An invalid code highlights the field and shows a message. The login
 * link opens the same screen with registration hidden and no code, and any SessionEvent on the
 * event bus closes this screen.
 */
package com.calmevel.hyrz.model.my;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.BaseActivity;
import com.calmevel.hyrz.network.handler.RequestLogic;
import com.calmevel.hyrz.network.koalahttp.KoalaTaskListener;
import com.calmevel.hyrz.network.request.CheckInvitationRequest;
import com.calmevel.hyrz.network.response.CheckInvitationResponse;
import com.calmevel.hyrz.utils.ShowError;
import com.calmevel.hyrz.utils.ToastUtil;
import com.calmevel.hyrz.utils.eventbus.EventBus;
import com.calmevel.hyrz.utils.eventbus.Subscription;
import com.calmevel.hyrz.views.MyTextView;

public class InvitationActivity extends BaseActivity {
    private EditText etInvitation;
    private MyTextView info;
    /**
     * Result of the latest check. It is false after a failed request as well as after an
     * unavailable code.
     */
    private boolean available;
    TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Every edit restores the normal background and gray info colour, undoing the red
            // state of a rejected code.
            final String invitation = etInvitation.getText().toString();
            etInvitation.setBackground(getResources().getDrawable(R.drawable.private_letter_edit_bg));
            info.setTextColor(getResources().getColor(R.color.gray));
            // Only an exact length of 6 triggers a check. Shorter or longer text just shows the
            // input prompt.
            if (invitation.length() == 6) {
                info.setText(R.string.invitation_check);
                // The text captured at this moment is checked after 250 ms, even if the field
                // changes during the delay. Each time the length reaches 6, a check of its own is
                // posted.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkInvitationCode(invitation);
                    }
                }, 250);
            }else {
                info.setText(R.string.input_invitation);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };
    /**
     * Any SessionEvent closes this screen, whatever the event holds, until the screen is destroyed.
     */
    private Subscription<SessionEvent> subscription = new Subscription<SessionEvent>() {
        @Override
        public void handleMessage(SessionEvent event) {
            finish();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invitation);
        etInvitation = (EditText) findViewById(R.id.et_my_invitation);
        info = (MyTextView) findViewById(R.id.tv_invitation_info);
        //检测用户输入邀请码的位数，并发送请求
        etInvitation.addTextChangedListener(watcher);
        //关闭按钮
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //转至LoginHomeActivity
        findViewById(R.id.login_home_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // true hides the register option, and no invitation code is passed.
                startLoginHome(true,null);
            }
        });
        //register
        EventBus.getDefault().register(subscription);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(subscription);
        super.onDestroy();
    }

    /**
     * Both extras are always set. The invitation extra is null when the screen is opened from the
     * login link.
     */
    private void startLoginHome(boolean isHideRegister,String invitation){
        Intent intent = new Intent();
        intent.setClass(InvitationActivity.this, LoginHomeActivity.class);
        intent.putExtra("intent_is_hide_register",isHideRegister);
        intent.putExtra("intent_invitation", invitation);
        startActivity(intent);
    }

    private void checkInvitationCode(final String invitation){
        CheckInvitationRequest request = new CheckInvitationRequest();
        request.addParams("code", invitation);
        new RequestLogic.Builder()
                .setRequest(request)
                .setTaskId("checkInvitationCode")
                .setListener(new KoalaTaskListener<CheckInvitationResponse>() {
                    @Override
                    protected void onResponse(CheckInvitationResponse response) {
                        if (response.respCode == 0) {
                            available = response.available;
                            if (available) {
                                // A valid code is shown as the hint and the field is disabled so
                                // it cannot be edited before moving on.
                                etInvitation.setHint(invitation);
                                etInvitation.setEnabled(false);
                                startLoginHome(false,invitation);
                            } else {
                                // An unavailable code gets the highlighted background,
                                // focus-coloured text and the unavailable message until the next
                                // edit resets them.
                                etInvitation.setBackground(getResources().getDrawable(R.drawable.invitation_select_bg));
                                info.setTextColor(getResources().getColor(R.color.focus));
                                info.setText(R.string.invitation_unavailable);
                            }
                        } else {
                            // On a request error the server's code is shown through ShowError and
                            // the code is treated as unavailable.
                            ToastUtil.show(ShowError.showError(response.respError.code));
                            available = false;
                        }
                    }
                }).build().execute();
    }
}
