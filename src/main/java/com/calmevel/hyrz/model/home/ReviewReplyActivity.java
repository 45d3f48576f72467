/*
 * Provides the screen for replying to one floor of a topic: a text box and send button sit above a
 * ReviewReplyFragment, and the reply, topic, board and flags come from the launching Intent.
 * Typing "@" opens AtChooseActivity, and the chosen user comes back as an AtChooseEvent on the
 * EventBus. That event is stored in userMap and appended to the text. Pressing send checks the
 * session and the board's reply permission, fills missing ids from the fragment, and calls
 * publishReply. publishReply rewrites the mentions, posts the request, and finishes the screen on
 * success.
 */
package com.calmevel.hyrz.model.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.calmevel.hyrz.MainApplication;
import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.BaseActivity;
import com.calmevel.hyrz.network.handler.RequestLogic;
import com.calmevel.hyrz.network.koalahttp.KoalaTaskListener;
import com.calmevel.hyrz.network.request.PublishReplyRequest;
import com.calmevel.hyrz.network.response.PublishReplyResponse;
import com.calmevel.hyrz.network.response.UserRolesResponse;
import com.calmevel.hyrz.network.response.model.Replies;
import com.calmevel.hyrz.utils.LoginUtils;
import com.calmevel.hyrz.utils.PermissionUtils;
import com.calmevel.hyrz.utils.PreferencesStore;
import com.calmevel.hyrz.utils.ShowError;
import com.calmevel.hyrz.utils.StringUtils;
import com.calmevel.hyrz.utils.ToastUtil;
import com.calmevel.hyrz.utils.eventbus.EventBus;
import com.calmevel.hyrz.utils.eventbus.Subscription;
import com.calmevel.hyrz.views.MyToolbar;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReviewReplyActivity extends BaseActivity {
    private EditText edit;
    private ImageView icon;
    private Replies replies;

    /**
     * Added in onCreate; send falls back to its boardId, replies and topicId when the Intent did
     * not carry them.
     */
    private ReviewReplyFragment fragment;
    private String topicId, boardId, fromNoti;
    /**
     * When true the soft keyboard is forced open shortly after creation; otherwise it is hidden.
     */
    private boolean ime;
    public MyToolbar toolbar;
    /**
     * Mirrors the edit text via afterTextChanged and is the body actually sent, after mention
     * rewriting.
     */
    private String publishReplyText;
    private InputMethodManager inputMethodManager;
    /**
     * Maps user id to username for every user picked in AtChooseActivity; only the subscription
     * fills it, and publishReply reads it.
     */
    private Map<String, String> userMap;

    private View.OnClickListener sendOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The Intent may not carry a board id, so the fragment's is used for the permission
            // check.
            if (boardId == null) {
                boardId = fragment.boardId;
            }

            // With no session the user is sent to login and nothing is published.
            if (PreferencesStore.getInstance().getSession() == null) {
                ToastUtil.show(R.string.no_login);
                LoginUtils.LoginActivity();

            } else {
                UserRolesResponse userRolesResponse = PreferencesStore.getInstance().getUserRoles();
                // Reply permission is checked per board against the create_reply entries of the
                // stored user roles.
                boolean create_reply = PermissionUtils.checkPermission(boardId, userRolesResponse.create_reply);

                if (create_reply) {
                    // Empty text does nothing: no request and no message.
                    if (!StringUtils.isEmpty(edit.getText().toString())) {
                        // When opened from a reply notification, the reply and topic are taken
                        // from the fragment rather than the Intent.
                        if (fromNoti != null && fromNoti.equals("reply")) {
                            replies = fragment.replies;
                            topicId = fragment.topicId;
                        }
                        // Without a reply to attach to there is no parent_id, so nothing is sent.
                        if (replies != null) {
                            publishReply(topicId, replies.id);
                        }
                    }

                } else {
                    ToastUtil.show(R.string.no_premission_to_reply);

                }
            }
        }
    };
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The check is on the whole text, so deleting back to a trailing "@" (e.g. "@b" to
            // "@") also reopens the chooser.
            if (s.toString().endsWith("@")) {
                Intent intent = new Intent();
                intent.setClass(ReviewReplyActivity.this, AtChooseActivity.class);
                // Tag 1 is the value the subscription's switch handles, so the chosen user is
                // routed back to this screen.
                intent.putExtra("intent_at_tag", 1);
                intent.putExtra("intent_topic_id", topicId);
                startActivity(intent);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Besides syncing publishReplyText, this tints the send icon gray when empty and the
            // focus color otherwise.
            if (StringUtils.isEmpty(s.toString())) {
                publishReplyText = "";
                icon.setColorFilter(getResources().getColor(R.color.gray));
            } else {
                publishReplyText = s.toString();
                icon.setColorFilter(getResources().getColor(R.color.focus));
            }
        }
    };

    View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                String content = edit.getText().toString();
                // For "hi @bob " the last "@" is at 3 and the last space at 7, which equals length
                // minus 1. That gives "@bob" to test.
                int indexAt = content.lastIndexOf("@");
                int indexBlank = content.lastIndexOf(" ");
                // A trailing space after an @mention: delete the whole mention at once
                if (indexBlank == content.length() - 1 && content.length() > 0 && indexAt != -1) {
                    // The whole span must be "@" followed by one or more word characters, hyphens
                    // or characters in the given Unicode range, so words typed after a mention
                    // are not taken for part of it.
                    Pattern AT_PATTERN = Pattern.compile("@[\\u4e00-\\u9fa5\\w\\-]+");
                    Matcher m = AT_PATTERN.matcher(content.substring(indexAt, indexBlank));
                    if (m.matches()) {
                        // Removes "@bob" and leaves "hi  ". Because onKey returns false, the
                        // EditText still handles the key itself and deletes one more character.
                        edit.getText().delete(indexAt, indexBlank);
                    }
                } else {
                    edit.getText().delete(content.length(), content.length());
                }
            }
            return false;
        }
    };


    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userMap = new HashMap<>();
        EventBus.getDefault().register(atChooseEventSubscription);
        setContentView(R.layout.activity_review_reply);
        edit = (EditText) findViewById(R.id.review_reply_edit);
        edit.addTextChangedListener(textWatcher);
        edit.setOnKeyListener(keyListener);
        findViewById(R.id.review_reply_send).setOnClickListener(sendOnClickListener);
        icon = ((ImageView) findViewById(R.id.review_reply_send_icon));
        icon.setColorFilter(getResources().getColor(R.color.gray));

        // The reply being answered; it supplies the toolbar floor number and the parent_id of the
        // request.
        replies = ((Replies) getIntent().getSerializableExtra("intent_replies_id"));
        topicId = getIntent().getStringExtra("intent_topic_id");
        ime = getIntent().getBooleanExtra("intent_show_ime", false);
        boardId = getIntent().getStringExtra("intent_board_id");
        fromNoti = getIntent().getStringExtra("intent_from_noti");

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        toolbar = (MyToolbar) findViewById(R.id.toolbar);

        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (replies != null) {
            toolbar.setTitle(String.format(MainApplication.getApp().getString(R.string.floor), replies.floor_no));
        }


        if (savedInstanceState == null) {
            fragment = ((ReviewReplyFragment) Fragment.instantiate(MainApplication.getApp(), ReviewReplyFragment.class.getName()));
            // commitAllowingStateLoss lets the add proceed even if state was already saved, at the
            // cost of not restoring it.
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_content, fragment, ReviewReplyFragment.class.getName()).show(fragment).commitAllowingStateLoss();
        } else {
            // A recreated activity gets its fragment back under its tag.
            fragment = (ReviewReplyFragment) getSupportFragmentManager().findFragmentByTag(ReviewReplyFragment.class.getName());
        }

        // Runs 200 ms later on the main looper, applying the ime flag from the Intent to the edit
        // box.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (ime) {
                    inputMethodManager.showSoftInput(edit, InputMethodManager.SHOW_FORCED);
                } else {
                    inputMethodManager.hideSoftInputFromWindow(edit.getWindowToken(), 0);
                }
            }
        }, 200);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(atChooseEventSubscription);
    }

    private void publishReply(String topicId, String floorId) {
        // Replace each chosen "@username" with its encoded mention form
        for (String key : userMap.keySet()) {
            String item = userMap.get(key);
            // Example: for entry "42" to "bob", every "@bob" in the text becomes AtFormat("bob",
            // "42").
            String replaceStr = StringUtils.AtFormat(item, key);
            publishReplyText = publishReplyText.replace("@" + item, replaceStr);
        }

        PublishReplyRequest replyRequest = new PublishReplyRequest(topicId);
        replyRequest.addParams("body", publishReplyText);
        replyRequest.addParams("parent_id", floorId);
        // The task id is "replies" plus the topic id, so requests are keyed per topic.
        new RequestLogic.Builder().setTaskId("replies" + topicId).setRequest(replyRequest)
                .setListener(new KoalaTaskListener<PublishReplyResponse>() {
                    @Override
                    protected void onResponse(PublishReplyResponse result) {
                        if (result.respCode == 0) {
                            // Screens opened from a notification skip the success event. Others
                            // post it with the floor number parsed as an int.
                            if(fromNoti == null){
                                EventBus.getDefault().post(new PublishSuccessEvent("reply_reply_success", result, Integer.parseInt(replies.floor_no)));
                            }
                            ToastUtil.show(R.string.success);
                            finish();
                        } else {
                            // Failures show the message ShowError derives from the server's error
                            // code, and the screen stays open.
                            ToastUtil.show(ShowError.showError(result.respError.code));
                        }
                    }
                }).build().execute();
    }


    /**
     * Registered in onCreate. Tag 1 events come from the chooser this screen opened.
     */
    Subscription<AtChooseEvent> atChooseEventSubscription = new Subscription<AtChooseEvent>() {
        @Override
        public void handleMessage(AtChooseEvent event) {
            switch (event.tag) {
                case 1:
                    userMap.put(event.user.id, event.user.username);
                    // The "@" is already typed, so the text becomes "@bob ". The trailing space is
                    // what the delete-key handling looks for, and "@bob" is what publishReply
                    // replaces.
                    edit.append(event.user.username + " ");
                    break;
            }
        }
    };
}
