/*
 * Hosts a one-to-one private message conversation. It has a composer bar for text, a hold-to-talk
 * voice button and an attachment panel sized to the soft keyboard, while PrivateLetterFragment
 * shows the message list. Text goes straight to sendPrivateLetter. Images, recorded audio and
 * videos first pass through publishPosts, which uploads the file to object storage using cached
 * credentials and, on a 200 status, calls sendPrivateLetter with the uploaded key. Videos upload a
 * .jpg thumbnail first and then chain the matching .mp4, and outgoing items are echoed to the list
 * through MeSendEvent before the server answers.
 */
package com.calmevel.hyrz.model.message;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.calmevel.hyrz.MainApplication;
import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.BaseActivity;
import com.calmevel.hyrz.controller.CameraAlbumHelper;
import com.calmevel.hyrz.network.handler.RequestLogic;
import com.calmevel.hyrz.network.koalahttp.ExecuteHelper;
import com.calmevel.hyrz.network.koalahttp.KoalaTaskListener;
import com.calmevel.hyrz.network.request.SendPrivateLetterRequest;
import com.calmevel.hyrz.network.response.PrivateMessageResponse;
import com.calmevel.hyrz.network.response.STSResponse;
import com.calmevel.hyrz.network.response.model.Attachment;
import com.calmevel.hyrz.network.response.model.Conversation;
import com.calmevel.hyrz.network.response.model.ConversationMessage;
import com.calmevel.hyrz.network.response.model.MetaData;
import com.calmevel.hyrz.persistence.ConversationDatabase;
import com.calmevel.hyrz.utils.Constants;
import com.calmevel.hyrz.utils.ImageUtil;
import com.calmevel.hyrz.utils.PreferencesStore;
import com.calmevel.hyrz.utils.SDCardUtil;
import com.calmevel.hyrz.utils.STSRequestUtils;
import com.calmevel.hyrz.utils.ShowError;
import com.calmevel.hyrz.utils.StringUtils;
import com.calmevel.hyrz.utils.SystemUtils;
import com.calmevel.hyrz.utils.ToastUtil;
import com.calmevel.hyrz.utils.eventbus.EventBus;
import com.calmevel.hyrz.utils.eventbus.Subscription;
import com.calmevel.hyrz.views.MyButton;
import com.calmevel.hyrz.views.MyTextView;
import com.calmevel.hyrz.views.MyToolbar;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

public class PrivateLetterActivity extends BaseActivity {
    private EditText edit;
    private String channel;
    private String text;
    /**
     * Latest gap between the root view height and the visible frame bottom, refreshed on every
     * layout pass; zero means no keyboard is up, which showPopupWindow uses to decide whether to
     * wait before showing the panel.
     */
    private int layoutHeight;
    /**
     * Last non-zero keyboard height, seeded from PreferencesStore in initView and applied as
     * view_pop's height so the attachment panel takes the keyboard's place.
     */
    private int keyBoardHeight;
    private ImageView mic;
    private ImageView icon;
    private ImageView keyBoard;
    private MyButton sendMic;
    /**
     * True while voice mode is shown (hold-to-talk button visible, edit box gone); toggled only by
     * micOnClickListener.
     */
    private boolean isKeyBoard = false;
    private String userName;
    private PrivateLetterFragment fragment;
    private int position;
    private View view_pop;
    /**
     * Mirrors whether the edit box holds text; decides whether the right-hand button sends or
     * toggles the attachment panel.
     */
    private boolean isSend = false;
    /**
     * Whether view_pop is treated as open; showPopupWindow flips it, and tapping or focusing the
     * edit box or a CloseKeyboardEvent resets it.
     */
    private boolean isShow = false;
    InputMethodManager imm;
    private CameraAlbumHelper albumHelper;
    private MediaRecorder mMediaRecorder;
    private File targetFile;
    private File targetDir;
    private String recordName;
    /**
     * Set only after MediaRecorder.start returns; both stop paths check and clear it so one
     * recording is stopped and released once.
     */
    private boolean isRecording;
    private RelativeLayout mic_info;
    private MyTextView mic_info_text;
    private ImageView mic_info_icon;
    private Chronometer chronometer;
    /**
     * True between ACTION_DOWN and ACTION_UP on the record button; the delayed start and
     * prepareRecord both check it so a quick tap never starts recording.
     */
    private boolean isPressed;

    /**
     * Keeps repeated startView calls during ACTION_MOVE from resetting the chronometer's base.
     */
    private boolean isStart;
    /**
     * Seconds string written by getDuration, or by the one-minute limit, and sent as the audio
     * attachment's metadata duration.
     */
    private String duration;
    /**
     * Set by ACTION_MOVE when the finger slides past the cancel threshold; ACTION_UP then discards
     * the recording instead of sending it.
     */
    private boolean isCancel;
    /**
     * Runs the one-minute limit of the current press; a new press drops the previous one's.
     */
    private Handler timeLimit = new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(closeKeyboardEventSubscription);
        setContentView(R.layout.activity_private_letter);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The extras identify the conversation: channel keys requests and database lookups, the
        // username titles the toolbar, and position (default -1) is the row it was opened from;
        // on exit it is looked up again for MessageReadEvent.
        channel = getIntent().getStringExtra("intent_pl_channel");
        userName = getIntent().getStringExtra("intent_pl_username");
        position = getIntent().getIntExtra("intent_pl_position", -1);
        EventBus.getDefault().register(reSendMessageEventSubscription);
        // Must exist before any panel click and before onActivityResult, which reads its temp
        // file.
        albumHelper = new CameraAlbumHelper(this);
        initView();
        final View mRootView = getWindow().getDecorView().findViewById(android.R.id.content);
        // Estimates the keyboard height on every layout pass as root view height minus visible
        // frame bottom; for example a 1920 px root with the visible bottom at 1100 gives 820.
        // layoutHeight takes the raw value, including 0 when the keyboard is closed.
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                mRootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = mRootView.getRootView().getHeight();
                int keyboardHeight = screenHeight - r.bottom;
                layoutHeight = keyboardHeight;
                // Only a new non-zero height resizes view_pop and is persisted, so a closed
                // keyboard never shrinks the panel and the next launch starts with the saved size.
                if (keyboardHeight != keyBoardHeight && keyboardHeight != 0) {
                    keyBoardHeight = keyboardHeight;
                    ViewGroup.LayoutParams p = view_pop.getLayoutParams();
                    p.height = keyBoardHeight;
                    view_pop.setLayoutParams(p);
                    PreferencesStore.getInstance().saveKeyboardHeight(keyboardHeight);
                }

            }
        });
    }

    private void initView() {
        view_pop = findViewById(R.id.view_pop);
        // A stored value of -1 is treated as no saved height; view_pop then keeps its layout
        // height until the layout listener measures the keyboard.
        int height = PreferencesStore.getInstance().getKeyboardHeight();
        if (height != -1) {
            ViewGroup.LayoutParams p = view_pop.getLayoutParams();
            p.height = height;
            keyBoardHeight = height;
            view_pop.setLayoutParams(p);
        }
        icon = (ImageView) findViewById(R.id.private_letter_reply_send_icon);
        // The send icon, mic and keyboard icons start gray; the text watcher retints the send icon
        // once text appears.
        icon.setColorFilter(getResources().getColor(R.color.gray));
        mic = (ImageView) findViewById(R.id.private_letter_mic_icon);
        keyBoard = (ImageView) findViewById(R.id.private_letter_keyboard_icon);
        findViewById(R.id.layout_pick_photo).setOnClickListener(actionClickListener);
        findViewById(R.id.layout_take_photo).setOnClickListener(actionClickListener);
        findViewById(R.id.layout_insert_video).setOnClickListener(actionClickListener);
        findViewById(R.id.layout_send_location).setOnClickListener(actionClickListener);

        sendMic = (MyButton) findViewById(R.id.tv_send_mic);
        mic_info = (RelativeLayout) findViewById(R.id.mic_info);
        mic_info_text = (MyTextView) findViewById(R.id.mic_info_text);
        mic_info_icon = (ImageView) findViewById(R.id.mic_info_icon);
        chronometer = (Chronometer) findViewById(R.id.chronometer);
        mic.setColorFilter(getResources().getColor(R.color.gray));
        keyBoard.setColorFilter(getResources().getColor(R.color.gray));
        mic.setVisibility(View.VISIBLE);
        edit = (EditText) findViewById(R.id.private_letter_reply_edit);
        // The watcher, click and focus listeners together keep isSend, isShow and the panel in
        // step with the edit box.
        edit.addTextChangedListener(textWatcher);
        edit.setOnClickListener(editClick);
        edit.setOnFocusChangeListener(focusChangeListener);
        findViewById(R.id.layout_send).setOnClickListener(sendOnClickListener);
        findViewById(R.id.private_letter_mic).setOnClickListener(micOnClickListener);
        MyToolbar toolbar = (MyToolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        if (!StringUtils.isEmpty(userName)) {
            toolbar.setTitle(userName);
        }
        // Created with the application context and added via commitAllowingStateLoss; the send
        // callbacks later reach into its adapter and rv, so it has to be attached before any
        // message result arrives. A recreated activity keeps the one its fragment manager
        // restored.
        fragment = (PrivateLetterFragment) getSupportFragmentManager()
                .findFragmentByTag(PrivateLetterFragment.class.getName());
        if (fragment == null) {
            fragment =
                    (PrivateLetterFragment) Fragment.instantiate(MainApplication.getApp(),
                            PrivateLetterFragment.class.getName());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_content, fragment,
                    PrivateLetterFragment.class.getName()).show(fragment).commitAllowingStateLoss();
        }
        // Recording is driven entirely by touch events on sendMic.
        initRecord();
    }


    @Override
    public void onBackPressed() {
        // On leaving, the stored conversation's unread count is reduced and saved, and
        // MessageReadEvent carries the row the channel stands in now, which a letter that came
        // meanwhile may have moved, so the caller can update that row; if nothing is stored for
        // the channel, nothing is posted.
        Conversation conversation = ConversationDatabase.getOneConversation(channel);
        if (conversation != null) {
            Conversation clearedConversation = ConversationDatabase.clearUnReadCount(conversation);
            ConversationDatabase.updateConversation(clearedConversation);
            List<Conversation> rows = ConversationDatabase.getAllConversation();
            position = -1;
            for (int i = 0; i < rows.size(); i++) {
                if (channel.equals(rows.get(i).channel)) {
                    position = i;
                }
            }
            EventBus.getDefault().post(new MessageReadEvent(position));
            fragment.rePostMessageRead(channel);
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the subscriptions registered in onCreate, so a closed chat handles no
        // further events.
        super.onDestroy();
        EventBus.getDefault().unregister(closeKeyboardEventSubscription);
        EventBus.getDefault().unregister(reSendMessageEventSubscription);
    }

    View.OnClickListener sendOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // One button both sends and toggles the panel: with text present it sends, or shows a
            // toast when offline; with an empty box it opens or closes the attachment panel.
            if (!edit.getText().toString().equals("") && isSend) {
                boolean networkAvailable = SystemUtils.isNetworkAvailable(MainApplication.getApp());
                if (networkAvailable) {
                    // Both arguments null means a fresh text message taken from the edit box.
                    sendPrivateLetter(null, null);
                } else {
                    ToastUtil.show(R.string.no_network);
                }
            } else if (!isSend) {
                showPopupWindow();
            }
        }
    };
    View.OnClickListener micOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Entering voice mode hides the keyboard, swaps the mic icon for the keyboard icon and
            // shows the hold-to-talk button; leaving it also hides view_pop, refocuses the edit
            // box and reopens the keyboard.
            if (!isKeyBoard) {
                imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
                mic.setVisibility(View.GONE);
                keyBoard.setVisibility(View.VISIBLE);
                sendMic.setVisibility(View.VISIBLE);
                edit.setVisibility(View.GONE);
                isKeyBoard = true;
                edit.clearFocus();
            } else {
                keyBoard.setVisibility(View.GONE);
                view_pop.setVisibility(View.GONE);
                mic.setVisibility(View.VISIBLE);
                edit.setVisibility(View.VISIBLE);
                sendMic.setVisibility(View.GONE);
                isKeyBoard = false;
                edit.requestFocus();
                imm.showSoftInput(edit, 0);
            }
        }
    };
    View.OnClickListener editClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the edit box closes the panel, restores the add icon and posts
            // SmoothPrivateLetterEvent.
            view_pop.setVisibility(View.GONE);
            isShow = false;
            icon.setImageDrawable(getResources().getDrawable(R.mipmap.ic_add_circle_outline_black_24dp));
            EventBus.getDefault().post(new SmoothPrivateLetterEvent());
        }
    };
    View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Only gaining focus closes the panel; losing focus leaves it as it is.
            if (hasFocus) {
                view_pop.setVisibility(View.GONE);
                isShow = false;
            }
        }
    };
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Runs after every edit: non-empty text shows a focus-tinted send icon and sets
            // isSend; clearing the field, including the setText("") after a send completes,
            // restores the gray add icon.
            if (!StringUtils.isEmpty(editable.toString())) {
                icon.setImageDrawable(getResources().getDrawable(R.mipmap.ic_send));
                icon.setColorFilter(getResources().getColor(R.color.focus));
                isSend = true;
            } else {
                icon.setImageDrawable(getResources().getDrawable(R.mipmap.ic_add_circle_outline_black_24dp));
                icon.setColorFilter(getResources().getColor(R.color.gray));
                isSend = false;
            }
        }
    };
    View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.layout_pick_photo:
                    // Both photo paths go through CameraAlbumHelper; the chosen image comes back
                    // in onActivityResult, where it is copied, resized and uploaded.
                    albumHelper.getCameraAlbumImage(800, "action_pick_photo");
                    break;
                case R.id.layout_take_photo:
                    albumHelper.getCameraAlbumImage(800, "action_take_photo");
                    break;
                case R.id.layout_insert_video:
                    Intent intent = new Intent();
                    intent.setClass(PrivateLetterActivity.this, TakeVideoActivity.class);
                    // onActivityResult matches 4116 to read the video path and key extras returned
                    // by TakeVideoActivity.
                    startActivityForResult(intent, Constants.TAKE_VIDEO_WITH_DATA);
                    break;
            }
        }
    };

    Subscription<ReSendMessageEvent> reSendMessageEventSubscription = new Subscription<ReSendMessageEvent>() {
        @Override
        public void handleMessage(ReSendMessageEvent event) {
            // A text message is resent through sendPrivateLetter; one with an attachment is
            // flagged isResend and uploaded again from its local path.
            if (event.message.attachment == null) {
                sendPrivateLetter(event.message, null);
            } else {
                event.message.attachment.isResend = true;
                publishPosts(event.message.attachment, event.message);
            }

        }
    };

    /**
     * Builds and sends the request for one message. With an attachment, it sends the uploaded key
     * plus either width and height or duration, depending on type. With no arguments, it sends the
     * edit box text after echoing it through MeSendEvent. With a resent message, it either
     * recurses with that message's attachment or reuses its text. Only image, video and audio add
     * attachment fields; any other type sends media_type alone.
     */
    private void sendPrivateLetter(final ConversationMessage message, final Attachment attachment) {
        final SendPrivateLetterRequest request = new SendPrivateLetterRequest(channel);
        if (attachment != null) {
            request.addParams("media_type", attachment.type);
            switch (attachment.type) {
                case "image":
                    request.addParams("attachment[key]", attachment.key);
                    request.addParams("attachment[metadata][height]", attachment.metadata.height);
                    request.addParams("attachment[metadata][width]", attachment.metadata.width);
                    break;
                case "video":
                    request.addParams("attachment[key]", attachment.key);
                    request.addParams("attachment[metadata][height]", attachment.metadata.height);
                    request.addParams("attachment[metadata][width]", attachment.metadata.width);
                    break;
                case "audio":
                    request.addParams("attachment[key]", attachment.key);
                    request.addParams("attachment[metadata][duration]", attachment.metadata.duration);
                    break;
            }
        } else {
            if (message == null) {
                text = edit.getText().toString();
                EventBus.getDefault().post(new MeSendEvent(text, null));
            } else {
                if (message.attachment != null) {
                    // Hands the message to the attachment branch; the early return stops the text
                    // params and a second request from being built.
                    sendPrivateLetter(null, message.attachment);
                    return;
                } else {
                    text = message.text;
                }
            }

            request.addParams("media_type", "text");
            request.addParams("text", text);
            request.addParams("unique_id", channel + String.valueOf(SystemUtils.getCurrentTime()));
        }
        // unique_id and the task id both join the channel with SystemUtils.getCurrentTime(), so
        // separate sends get separate ids unless they read the same time value.
        request.addParams("unique_id", channel + String.valueOf(SystemUtils.getCurrentTime()));
        new RequestLogic.Builder().setTaskId("PrivateLetter" + channel + String.valueOf(SystemUtils.getCurrentTime()))
                .setRequest(request)
                .setListener(new KoalaTaskListener<PrivateMessageResponse>() {
                    @Override
                    protected void onResponse(PrivateMessageResponse result) {
                        // respCode 0 counts as success: the adapter is marked successful, its send
                        // status set to 2, and a resent message passed to reSend. Any other code
                        // marks failure and shows the text for respError.code.
                        if (result.respCode == 0) {
                            fragment.adapter.isSuccess = true;
                            fragment.adapter.updateSendStatus(PrivateLetterAdapter.SENDSUCCESS);
                            if (message != null) {
                                fragment.adapter.reSend(message);
                            }
                        } else {
                            fragment.adapter.isSuccess(false);
                            ToastUtil.show(ShowError.showError(result.respError.code));
                        }
                        // Whatever the outcome, the list scrolls to position 0 and the edit box is
                        // cleared, which also resets the send icon through the text watcher.
                        fragment.rv.smoothScrollToPosition(0);
                        edit.setText("");
                    }
                }).build().execute();
    }

    Subscription<CloseKeyboardEvent> closeKeyboardEventSubscription = new Subscription<CloseKeyboardEvent>() {
        @Override
        public void handleMessage(CloseKeyboardEvent event) {
            // Hides keyboard and panel together and resets isShow so the next toggle opens the
            // panel again.
            imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
            view_pop.setVisibility(View.GONE);
            isShow = false;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored; each handled code builds an Attachment and hands it to
        // publishPosts when the network is up. The camera writes to its output file and may return
        // no data, so only the album and video results need it.
        if (resultCode != RESULT_CANCELED) {
            if (requestCode == CameraAlbumHelper.CAMERA_PICK_WITH_DATA) {
                // The image copy runs on a new thread; publishPosts then passes the network upload
                // to ExecuteHelper's background executor.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        if (albumHelper.getTempFile() != null) {
                            // The image comes from albumHelper's temp file and is copied into a
                            // new file in the upload cache; the MetaData returned by copyImageFile
                            // becomes the attachment's metadata.
                            File file = new File(SDCardUtil.getUploadTopicImageCache(), SDCardUtil.getFileName());
                            MetaData metaData = SDCardUtil.copyImageFile(albumHelper.getTempFile(), file,
                                    800, 800, 307200);
                            Attachment attachment = new Attachment();
                            attachment.path = file.getPath();
                            // A random UUID plus .jpg becomes the storage key, so sending the same
                            // photo twice never reuses a key.
                            attachment.key = UUID.randomUUID().toString() + ".jpg";
                            attachment.metadata = metaData;
                            attachment.type = "image";
                            boolean networkAvailable = SystemUtils.isNetworkAvailable(MainApplication.getApp());
                            if (networkAvailable) {
                                publishPosts(attachment, null);
                            } else {
                                // Offline, a MeSendEvent with both values null is posted instead
                                // of uploading.
                                EventBus.getDefault().post(new MeSendEvent(null, null));
                            }
                        }
                    }
                }).start();

            } else if (requestCode == CameraAlbumHelper.PHOTO_PICKED_WITH_DATA) {
                if (data != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Here the image comes from the returned Uri, resolved to a file path
                            // by ImageUtil, then copied and uploaded the same way.
                            Uri uri = data.getData();
                            File file = new File(SDCardUtil.getUploadTopicImageCache(), SDCardUtil.getFileName());
                            MetaData metaData =
                                    SDCardUtil.copyImageFile(new File(ImageUtil.getImageAbsolutePath(uri)), file,
                                            800, 800, 307200);
                            Attachment attachment = new Attachment();
                            attachment.path = file.getPath();
                            attachment.key = UUID.randomUUID().toString() + ".jpg";
                            attachment.metadata = metaData;
                            attachment.type = "image";
                            boolean networkAvailable = SystemUtils.isNetworkAvailable(MainApplication.getApp());

                            if (networkAvailable) {
                                publishPosts(attachment, null);
                            } else {
                                EventBus.getDefault().post(new MeSendEvent(null, null));
                            }
                        }
                    }).start();
                }
            } else if (requestCode == Constants.TAKE_VIDEO_WITH_DATA) {
                if (data != null) {
                    // TakeVideoActivity returns a directory and key; the thumbnail is read from
                    // dir/key.jpg, for example /dir/abc.jpg with key abc.jpg, and publishPosts
                    // later derives /dir/abc.mp4 and abc.mp4 from it.
                    Bundle b = data.getExtras();
                    String videoDir = b.getString("take_video_path");
                    String videoKey = b.getString("take_video_key");
                    Log.d("video", videoDir + "/" + videoKey);
                    Attachment thumbAttachment = new Attachment();
                    thumbAttachment.path = videoDir + "/" + videoKey + ".jpg";
                    thumbAttachment.key = videoKey + ".jpg";
                    // Width and height come from TakeVideoActivity's static fields, so they
                    // reflect the last recording made there.
                    thumbAttachment.metadata = new MetaData(TakeVideoActivity.videoHeight, TakeVideoActivity.videoWidth);
                    // Type thumb makes publishPosts skip the MeSendEvent echo and chain the video
                    // upload instead of sending a message.
                    thumbAttachment.type = "thumb";
                    boolean networkAvailable = SystemUtils.isNetworkAvailable(MainApplication.getApp());

                    if (networkAvailable) {
                        publishPosts(thumbAttachment, null);
                    } else {
                        EventBus.getDefault().post(new MeSendEvent(null, null));
                    }
                }
            }
        }
    }

    /**
     * Uploads one attachment file and, after a 200 response, either sends the message through
     * sendPrivateLetter or, for a thumbnail, starts the matching video upload. resent is the
     * failed message whose attachment is sent again, or null for a new one.
     */
    private void publishPosts(final Attachment attachment, final ConversationMessage resent) {
        // Every type except thumb is echoed to the list before uploading, so the message appears
        // while the file is still in transit; a resent one is already there.
        if (!attachment.type.equals("thumb") && !attachment.isResend) {
            EventBus.getDefault().post(new MeSendEvent(null, attachment));
        }
        ExecuteHelper.getLogicHelper().executeOnBackground(new Runnable() {
            @Override
            public void run() {
                // Credentials are cached in PreferencesStore; when none are stored or they have
                // expired, STSRequestUtils.requestOss (a network call, hence here in the
                // background) is called and the store read again, and the client is built from
                // whatever it then holds.
                STSResponse stsResponse = PreferencesStore.getInstance().getSTSResponse();
                if (stsResponse == null) {
                    STSRequestUtils.requestOss();
                    stsResponse = PreferencesStore.getInstance().getSTSResponse();
                } else {
                    boolean expired = StringUtils.isExpired(stsResponse.expiration);
                    if (expired) {
                        STSRequestUtils.requestOss();
                        stsResponse = PreferencesStore.getInstance().getSTSResponse();
                    }
                }
                final STSResponse finalStsResponse = stsResponse;
                final OSSClient ossClient = STSRequestUtils.initClient(finalStsResponse);
                // An empty path skips the upload entirely, with no send and no failure mark.
                if (!StringUtils.isEmpty(attachment.path)) {
                    // The object name is oss_dir_name, the platform file separator and the
                    // attachment key, inside the bucket named by the credentials.
                    PutObjectRequest put = new PutObjectRequest(finalStsResponse.oss_bucket_name, finalStsResponse
                            .oss_dir_name
                            + File.separator + attachment.key, attachment.path);
                    try {
                        PutObjectResult result = ossClient.putObject(put);
                        // Only status 200 counts as success; any other status marks the adapter
                        // failed, and so does a thrown client or service exception, except for a
                        // thumbnail, which has no row yet, or a resent message, whose row is still
                        // marked. The mark is set on the main thread.
                        if (result.getStatusCode() == 200) {
                            if (!attachment.type.equals("thumb")) {
                                sendPrivateLetter(resent, attachment);
                            } else {
                                // thumbnail uploaded, now upload the video itself
                                Attachment videoAttachment = new Attachment();
                                // String.replace swaps every ".jpg" occurrence in the path and
                                // key, turning the thumbnail's names into the video's.
                                videoAttachment.path = attachment.path.replace(".jpg", ".mp4");
                                videoAttachment.key = attachment.key.replace(".jpg", ".mp4");
                                videoAttachment.metadata = new MetaData(TakeVideoActivity.videoHeight, TakeVideoActivity.videoWidth);
                                videoAttachment.type = "video";
                                // The recursive call uploads the video with type video, which is
                                // echoed to the list and then sent through sendPrivateLetter.
                                publishPosts(videoAttachment, null);
                            }
                        } else {
                            runOnUiThread(sendFailed);
                        }
                    } catch (ClientException | ServiceException e) {
                        e.printStackTrace();
                        if (!attachment.type.equals("thumb") && resent == null) {
                            runOnUiThread(sendFailed);
                        }
                    }
                }
            }
        });
    }

    /**
     * Marks the message being sent as failed, so its row offers a resend.
     */
    private Runnable sendFailed = new Runnable() {
        @Override
        public void run() {
            fragment.adapter.isSuccess(false);
        }
    };

    /**
     * Toggles the attachment panel. Opening with the keyboard up (layoutHeight non-zero) hides the
     * keyboard and shows the panel after 130 ms; with no keyboard it shows at once. Closing forces
     * the keyboard back, and if the measured gap equals the stored keyboard height the panel
     * becomes INVISIBLE, keeping its space, otherwise GONE.
     */
    private void showPopupWindow() {
        if (!isShow) {
            if (layoutHeight != 0) {
                imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view_pop.setVisibility(View.VISIBLE);
                    }
                }, 130);
            } else {
                view_pop.setVisibility(View.VISIBLE);
            }
            isShow = true;
        } else {
            imm.showSoftInput(edit, InputMethodManager.SHOW_FORCED);
            if (layoutHeight == keyBoardHeight) {
                view_pop.setVisibility(View.INVISIBLE);
            } else {
                view_pop.setVisibility(View.GONE);
            }
            isShow = false;
        }
    }

    private void initRecord() {
        sendMic.setOnTouchListener(touchListener);
    }

    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Only ACTION_DOWN returns true, which lets the following MOVE and UP events reach
            // this listener.
            boolean ret = false;
            // reference is the top of the button: sliding above it cancels
            float downY = 0.0F;
            int action = event.getAction();
            int viewId = view.getId();
            switch (viewId) {
                case R.id.tv_send_mic:
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            isPressed = true;
                            timeLimit.removeCallbacksAndMessages(null);
                            // Recording starts only if the finger is still down after 250 ms; a
                            // shorter press clears isPressed first, so the delayed start does
                            // nothing.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (isPressed) {
                                        startView();
                                        if (prepareRecord()) {
                                            try {
                                                mMediaRecorder.start();
                                                isRecording = true;
                                            } catch (RuntimeException e) {
                                                Log.d("Recorder",
                                                        "RuntimeException: start() is called immediately after stop()");
                                            }
                                        }
                                    }
                                }
                            }, 250);
                            // Stops and sends any recording still running 60000 ms after the
                            // press, capping a voice message at one minute, which is its duration.
                            timeLimit.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (isRecording) {
                                        duration = "60";
                                        stopRecordSave();
                                    }
                                }
                            }, 60000);
                            ret = true;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            float currentY = event.getY();
                            // getY is relative to the button, so with downY at 0 a finger at -15
                            // gives 15 > 10 and enters cancel state; moving back within 10 px of
                            // the top returns to the recording view.
                            if (downY - currentY > 10) {
                                moveView();
                                isCancel = true;
                            } else {
                                isCancel = false;
                                startView();
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            // Releasing clears isPressed, hides the overlay and stops the
                            // chronometer, then reads the elapsed time from its text to pick
                            // discard, time-out toast or send.
                            isPressed = false;
                            stopView();
                            if (isCancel) {
                                isCancel = false;
                                stopRecordUnSave();
                            } else {
                                int time = getDuration(chronometer.getText().toString());
                                switch (time) {
                                    // -2 means too short: the recording is discarded with a toast.
                                    // On -1 nothing is stopped here and the recording is left to
                                    // the 60000 ms timer.
                                    case -2:
                                        stopRecordUnSave();
                                        ToastUtil.show(R.string.time_to_short);
                                        break;
                                    case -1:
                                        ToastUtil.show(R.string.mic_time_out);
                                        break;
                                    default:
                                        stopRecordSave();
                                        break;
                                }
                            }
                            break;
                    }
                    break;
            }
            return ret;
        }
    };

    /**
     * Builds a fresh MediaRecorder taking the microphone into an MPEG-4 container with AAC,
     * writing to a random-UUID .m4a file in the public Music directory. Returns true only if
     * prepare succeeds; on either exception the recorder is released and false returned, so start
     * is never reached. If isPressed is already false it builds nothing.
     */
    private boolean prepareRecord() {
        boolean recorderPrepared = false;
        if (isPressed) {
            mMediaRecorder = new MediaRecorder();
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            targetDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
            // Kept in a field because sendRecord reuses it for the storage key.
            recordName = UUID.randomUUID().toString();
            targetFile = new File(targetDir, recordName + ".m4a");
            mMediaRecorder.setOutputFile(targetFile.getAbsolutePath());
            try {
                mMediaRecorder.prepare();
                recorderPrepared = true;
            } catch (IllegalStateException e) {
                Log.d("Recorder", "IllegalStateException preparing MediaRecorder: " + e.getMessage());
                releaseMediaRecorder();
            } catch (IOException e) {
                Log.d("Recorder", "IOException preparing MediaRecorder: " + e.getMessage());
                releaseMediaRecorder();
            }
        }
        return recorderPrepared;
    }

    /**
     * isRecording is cleared before stopping so the 60 s timer and ACTION_UP, both run on the main
     * thread, cannot both send one recording. The finally block frees the recorder even when stop
     * throws, and sendRecord runs afterwards either way.
     */
    private void stopRecordSave() {
        Log.d("Recorder", "stopRecordSave");
        if (isRecording) {
            isRecording = false;
            try {
                mMediaRecorder.stop();
                Log.d("Recorder", targetFile.getPath());
                Log.d("Recorder", "Recorder-time:" + duration + "s");
            } catch (RuntimeException e) {
                Log.d("Recorder", "RuntimeException: stop() is called immediately after start()");
            } finally {
                releaseMediaRecorder();
            }
            sendRecord();
        }
    }

    /**
     * Wraps the recorded file as an audio attachment keyed recordName.m4a, carrying the duration
     * string set by getDuration or the one-minute limit.
     */
    private void sendRecord() {
        Attachment audioAttachment = new Attachment();
        audioAttachment.path = targetFile.getPath();
        audioAttachment.key = recordName + ".m4a";
        audioAttachment.metadata = new MetaData();
        audioAttachment.metadata.duration = duration;
        audioAttachment.type = "audio";
        boolean networkAvailable = SystemUtils.isNetworkAvailable(MainApplication.getApp());
        if (networkAvailable) {
            publishPosts(audioAttachment, null);
        } else {
            EventBus.getDefault().post(new MeSendEvent(null, null));
        }
    }

    /**
     * Discards the recording: stop, release, then delete the file whether or not stop succeeded.
     */
    private void stopRecordUnSave() {
        Log.d("Recorder", "stopRecordUnSave");
        if (isRecording) {
            isRecording = false;
            try {
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                Log.d("Recorder", "RuntimeException: stop() is called immediately after start()");
                if (targetFile.exists()) {
                    targetFile.delete();
                }
            } finally {
                releaseMediaRecorder();
            }
            if (targetFile.exists()) {
                targetFile.delete();
            }
        }
    }

    /**
     * Nulling the field makes repeat calls no-ops; prepareRecord creates a new recorder for each
     * press.
     */
    private void releaseMediaRecorder() {
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    /**
     * Shows the recording overlay with the slide-to-cancel hint; it runs again on every non-cancel
     * move, so only the first call starts the chronometer.
     */
    private void startView() {
        sendMic.setBackground(getResources().getDrawable(R.drawable.private_letter_mic_pressed_bg));
        mic_info.setVisibility(View.VISIBLE);
        mic_info_text.setText(getString(R.string.slide_cancel));
        mic_info_icon.setBackground(null);
        mic_info_icon.setBackground(getResources().getDrawable(R.mipmap.ic_mic_white_24dp));
        if (!isStart) {
            chronometer.setBase(SystemClock.elapsedRealtime());
            // The time string is substituted for %S, giving text such as 00:07 that getDuration
            // parses by character position.
            chronometer.setFormat("%S");
            chronometer.start();
            isStart = true;
        }
    }

    private void moveView() {
        // Switches hint and icon to the cancel state without touching the chronometer, so sliding
        // back continues the same count.
        mic_info_text.setText(getString(R.string.slide_up_cancel));
        mic_info_icon.setBackground(null);
        mic_info_icon.setBackground(getResources().getDrawable(R.mipmap.ic_undo_white_24dp));
    }

    private void stopView() {
        // Restores the idle button, hides the overlay and clears isStart so the next press
        // restarts the count from zero.
        sendMic.setBackground(getResources().getDrawable(R.drawable.private_letter_mic_bg));
        mic_info.setVisibility(View.GONE);
        chronometer.stop();
        isStart = false;
    }

    // Parses the chronometer text "MM:SS"; returns -2 if too short, -1 if a minute or more was reached
    private int getDuration(String time) {
        // s0 and s1 are the minute digits, s2 and s3 the tens and units of seconds. Example: 00:07
        // sets duration 7 and returns 7; 00:23 returns 23; 00:01 falls to the last branch with
        // duration 01 and returns 1; 00:00 returns -2.
        String s0 = time.substring(0, 1);
        String s1 = time.substring(1, 2);
        String s2 = time.substring(3, 4);
        String s3 = time.substring(4);
        int ss;
        if (s0.equals("0") && s1.equals("0")) {
            if (s2.equals("0") && Integer.valueOf(s3) < 1) {
                ss = -2;
            } else if (s2.equals("0") && Integer.valueOf(s3) > 1) {
                duration = s3;
                ss = Integer.valueOf(s3);
            } else {
                duration = s2 + s3;
                ss = Integer.valueOf(s2 + s3);
            }
        } else {
            // Any non-zero minute digit, such as 01:00, sets duration to 60 and returns -1.
            duration = "60";
            ss = -1;
        }
        return ss;
    }
}
