/*
 * Runs the screen for writing a board topic: it can create a new topic, edit an existing one
 * passed in as a topic detail, or resume a saved draft, and it takes the board from whichever of
 * these the intent carries. On start it hosts a PublishBoardContentFragment, which holds the
 * title, body, images and video links, and it asks the server for temporary storage credentials
 * from which an OSS client is built. Events from the fragment switch the commit button on and off.
 * Committing uploads each local image to the bucket on a background thread and then sends a
 * publish or update request. Leaving with unsent content offers to keep it as a draft in
 * TopicDatabase.
 */
package com.calmevel.hyrz.model.boards;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.calmevel.hyrz.MainApplication;
import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.BaseActivity;
import com.calmevel.hyrz.controller.CameraAlbumHelper;
import com.calmevel.hyrz.model.my.DraftUpdateEvent;
import com.calmevel.hyrz.network.handler.RequestLogic;
import com.calmevel.hyrz.network.koalahttp.ExecuteHelper;
import com.calmevel.hyrz.network.koalahttp.KoalaTaskListener;
import com.calmevel.hyrz.network.request.BaseRequest;
import com.calmevel.hyrz.network.request.PublishTopicRequest;
import com.calmevel.hyrz.network.request.STSRequest;
import com.calmevel.hyrz.network.request.UpdateTopicRequest;
import com.calmevel.hyrz.network.response.STSResponse;
import com.calmevel.hyrz.network.response.TopicDetailResponse;
import com.calmevel.hyrz.network.response.UserRolesResponse;
import com.calmevel.hyrz.persistence.TopicDatabase;
import com.calmevel.hyrz.persistence.TopicDraft;
import com.calmevel.hyrz.utils.ImageUtil;
import com.calmevel.hyrz.utils.Logger;
import com.calmevel.hyrz.utils.PermissionUtils;
import com.calmevel.hyrz.utils.PreferencesStore;
import com.calmevel.hyrz.utils.SDCardUtil;
import com.calmevel.hyrz.utils.ShowError;
import com.calmevel.hyrz.utils.StringUtils;
import com.calmevel.hyrz.utils.ToastUtil;
import com.calmevel.hyrz.utils.eventbus.EventBus;
import com.calmevel.hyrz.utils.eventbus.Subscription;
import com.calmevel.hyrz.views.LoadingDialog;
import com.calmevel.hyrz.views.MyTextView;
import com.werb.pickphotoview.PickPhotoView;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class PublishBoardContentActivity extends BaseActivity {
    private PublishBoardContentFragment fragment;
    private String boardId;
    private String boardName;
    private ImageView commit;
    /**
     * Set only by the PublishBoardEvent subscription and false at start; the commit click
     * publishes only while it is true.
     */
    private boolean readyToCommit;
    private CameraAlbumHelper albumHelper;
    /**
     * Null until requestSTS succeeds; it is assigned in the same callback as response, so a
     * non-null response means the client exists.
     */
    private OSS client;
    /**
     * STS result holding the bucket, directory and credentials; publish also passes it to the
     * fragment and to SDCardUtil to turn local image paths into upload URLs.
     */
    private STSResponse response;
    private TopicDetailResponse detailResponse;
    private LoadingDialog loadingDialog;
    /**
     * Kept across publish calls; when the fragment finds no attachment, these keep their earlier
     * values (null on the first call) and are still sent as parameters.
     */
    private String attachment_url;
    private String attachment_type;
    private ImageButton insertVideo;
    private ProgressBar progressBar;
    /**
     * Draft from the intent; showDialog reuses its draftId and publish reuses its topicId when
     * isDraft is true.
     */
    private TopicDraft oldDraft;
    private TopicDraft newDraft;
    private boolean isDraft;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadingDialog = new LoadingDialog(this);

        // These three extras pick the mode: topic edit, resumed draft or a fresh post.
        oldDraft = (TopicDraft) getIntent().getSerializableExtra("intent_draft");
        isDraft = getIntent().getBooleanExtra("intent_draft_status", false);
        detailResponse = (TopicDetailResponse) getIntent().getSerializableExtra("intent_topic_edit");

        // An edit takes priority over a draft, and both take priority over the plain board extras.
        if (detailResponse != null) {
            boardId = detailResponse.board.id;
            boardName = detailResponse.board.name;
        } else if (oldDraft != null) {
            boardId = oldDraft.boardId;
            boardName = oldDraft.boardName;
        } else {
            boardId = getIntent().getStringExtra("intent_board_id");
            boardName = getIntent().getStringExtra("intent_toolbar_titile");
        }

        setContentView(R.layout.activity_board_post);
        insertVideo = (ImageButton) findViewById(R.id.activity_publish_topic_select_video);
        insertVideo.setOnClickListener(insertVideoClick);
        progressBar = (ProgressBar) findViewById(R.id.pb_progress);

        findViewById(R.id.toolbar_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit();
            }
        });

        ImageView close = (ImageView) findViewById(R.id.toolbar_close_icon);
        close.setColorFilter(getResources().getColor(R.color.light));

        findViewById(R.id.toolbar_commit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (readyToCommit) {
                    UserRolesResponse roles = PreferencesStore.getInstance().getUserRoles();
                    // Permission is checked per board against the create_topic roles cached in
                    // PreferencesStore; publishing only starts when it passes.
                    boolean hasPermission = PermissionUtils.checkPermission(boardId, roles.create_topic);
                    if (hasPermission) {
                        publishPosts();
                    } else {
                        ToastUtil.show(R.string.no_premission_to_reply);
                    }
                } else {
                    // When the fragment has not signalled ready, only a title shorter than four
                    // characters gets a hint: "abc" (length 3) shows the toast, while a longer
                    // title gives no feedback.
                    String title = fragment.getTitle();
                    if (title.length() < 4) {
                        ToastUtil.show(R.string.input_text_less);
                    }
                }
            }
        });

        findViewById(R.id.activity_publish_topic_select_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker allows up to nine photos and reports back through onActivityResult,
                // where the chosen paths are read.
                new PickPhotoView.Builder(PublishBoardContentActivity.this)
                        .setPickPhotoSize(9)
                        .setShowCamera(true)
                        .setSpanCount(4)
                        .start();
            }
        });

        albumHelper = new CameraAlbumHelper(this);

        commit = (ImageView) findViewById(R.id.toolbar_commit_icon);
        // Gray until the fragment posts a ready event, which turns it to the focus colour.
        commit.setColorFilter(getResources().getColor(R.color.gray));

        MyTextView boardTitle = (MyTextView) findViewById(R.id.toolbar_board_title);
        boardTitle.setText(boardName);


        // Created with the application context, then added under its class name as tag; a
        // recreated activity takes back the fragment restored with it under that tag.
        if (savedInstanceState == null) {
            fragment = (PublishBoardContentFragment) Fragment.instantiate(MainApplication.getApp(), PublishBoardContentFragment.class.getName());

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_content, fragment, PublishBoardContentFragment.class.getName())
                    .show(fragment)
                    .commitAllowingStateLoss();
        } else {
            fragment = (PublishBoardContentFragment) getSupportFragmentManager().findFragmentByTag(PublishBoardContentFragment.class.getName());
        }
        // Both subscriptions must be registered before any photo is added or any text is typed, or
        // the ready state and the loading-dialog dismissal would be missed.
        EventBus.getDefault().register(subscription);
        EventBus.getDefault().register(imageLoadSuccessSubscription);

        readyToCommit = false;

        // Started at once so that credentials are usually in place before the user commits; until
        // it succeeds, response stays null and publishPosts does nothing.
        requestSTS();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(subscription);
        EventBus.getDefault().unregister(imageLoadSuccessSubscription);
    }

    /**
     * Mirrors the fragment's ready flag into the commit icon colour and into readyToCommit; each
     * event fully replaces the previous state.
     */
    private Subscription<PublishBoardEvent> subscription = new Subscription<PublishBoardEvent>() {
        @Override
        public void handleMessage(PublishBoardEvent message) {
            if (message.ready) {
                commit.setColorFilter(getResources().getColor(R.color.focus));
                readyToCommit = true;
            } else {
                commit.setColorFilter(getResources().getColor(R.color.gray));
                readyToCommit = false;
            }
        }
    };

    /**
     * Closes the loading dialog once the picked photos have been copied (see the ImageLoadSuccess
     * post in onActivityResult).
     */
    private Subscription<ImageLoadSuccess> imageLoadSuccessSubscription = new Subscription<ImageLoadSuccess>() {
        @Override
        public void handleMessage(ImageLoadSuccess message) {
            loadingDialog.dismiss();
        }
    };

    @Override
    public void onBackPressed() {
        exit();
    }

    /**
     * Back and the toolbar close both come here; content worth keeping opens the save prompt,
     * otherwise the screen closes directly.
     */
    private void exit() {
        newDraft = saveDraft();

        if (newDraft != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden before the dialog opens so it does not cover the prompt.
            imm.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), 0);
            showDialog(newDraft);
        } else {
            finish();
        }

    }

    /**
     * Requires the STS response; the image list is read and uploaded on ExecuteHelper's background
     * thread, so the UI stays responsive while files are sent one by one.
     */
    private void publishPosts() {
        if (response != null) {
            loadingDialog.show();
            ExecuteHelper.getLogicHelper().executeOnBackground(new Runnable() {
                @Override
                public void run() {
                    List<String> imagePaths = fragment.getImages();

                    if (imagePaths.size() == 0) {
                        publish();
                    } else {
                        for (String imagePath : imagePaths) {
                            // Object key is the STS directory plus "/images/" plus the file name
                            // with ".jpg" appended; "/cache/abc.png" becomes
                            // "<dir>/images/abc.png.jpg".
                            PutObjectRequest put = new PutObjectRequest(response.oss_bucket_name,
                                    response.oss_dir_name + "/images/" + new File(imagePath).getName() + ".jpg", imagePath);
                            try {
                                PutObjectResult putResult = client.putObject(put);
                                // A failed upload closes the dialog and stops here, so nothing is
                                // published with an image that is not in the bucket; the screen
                                // keeps its content for another commit.
                                if (putResult.getStatusCode() != 200) {
                                    loadingDialog.dismiss();
                                    ToastUtil.show(R.string.error_internal);
                                    return;
                                }
                            } catch (ClientException | ServiceException e) {
                                e.printStackTrace();
                                loadingDialog.dismiss();
                                ToastUtil.show(R.string.error_internal);
                                return;
                            }
                        }
                        publish();
                    }
                }
            });
        }
    }

    /**
     * Called from the background runnable in publishPosts; the request goes to an update when
     * editing a topic or a draft that already has a topicId, and to a new publish otherwise (a
     * draft with topicId "42" becomes UpdateTopicRequest("42")).
     */
    private void publish() {
        String title = fragment.getTitle();
        String content = fragment.getContent(response);
        BaseRequest request;
        if (detailResponse != null) {
            request = new UpdateTopicRequest(detailResponse.id);
        } else {
            if (isDraft) {
                if (oldDraft.topicId == null) {
                    request = new PublishTopicRequest(boardId);
                } else {
                    request = new UpdateTopicRequest(oldDraft.topicId);
                }
            } else {
                request = new PublishTopicRequest(boardId);
            }
        }

        request.addParams("title", title);
        request.addParams("body", content);

        // The fragment's value has the form "type:path" and is split at the first colon:
        // "image:/sdcard/x.jpg" gives type "image" and path "/sdcard/x.jpg", which is then rebuilt
        // as an upload URL; a path already starting with "https" is sent unchanged.
        String first_resource = fragment.findFirstAttachment();
        if (first_resource != null) {
            attachment_type = first_resource.substring(0, first_resource.indexOf(':'));
            String path = first_resource.substring(first_resource.indexOf(':') + 1);
            if (!path.startsWith("https")) {
                path = SDCardUtil.buildUploadImageUrl(response, path);
            }
            attachment_url = path;
        }
        request.addParams("attachment_url", attachment_url);
        request.addParams("attachment_type", attachment_type);

        // The task id combines "boards" with the board id.
        RequestLogic logic = new RequestLogic.Builder().setTaskId("boards" + boardId).setRequest(request)
                .setListener(new KoalaTaskListener<TopicDetailResponse>() {
                    @Override
                    protected void onResponse(TopicDetailResponse result) {
                        // Each mode reports success differently: edits post TopicUpdateEvent,
                        // drafts are removed from the database and announced with
                        // DraftUpdateEvent, and new topics post PublishTopicSuccessEvent.
                        if (result.respCode == 0) {
                            loadingDialog.dismiss();
                            if (detailResponse != null) {
                                EventBus.getDefault().post(new TopicUpdateEvent(result));
                                ToastUtil.show(R.string.update_success);
                            } else if (isDraft) {
                                TopicDatabase.removeDraft(oldDraft.draftId);
                                EventBus.getDefault().post(new DraftUpdateEvent());
                                ToastUtil.show(R.string.publish_success);
                            } else {
                                EventBus.getDefault().post(new PublishTopicSuccessEvent(result));
                                ToastUtil.show(R.string.publish_success);
                            }
                            Logger.i("123", "publish ok");
                            finish();
                        } else {
                            // On failure the screen stays open with its content, so the user can
                            // commit again.
                            loadingDialog.dismiss();
                            ToastUtil.show(ShowError.showError(result.respError.code));
                        }
                    }
                }).build();
        logic.execute();
    }

    /**
     * Fetches temporary credentials; only a respCode of 0 sets response and client, so on any
     * other code both stay null and commit does nothing.
     */
    private void requestSTS() {
        STSRequest request = new STSRequest();
        RequestLogic logic = new RequestLogic.Builder().setTaskId("aliyun_sts_token").setRequest(request)
                .setListener(new KoalaTaskListener<STSResponse>() {
                    @Override
                    protected void onResponse(STSResponse result) {
                        if (result.respCode == 0) {
                            response = result;
                            // The endpoint host is built from the region in oss_area, so the
                            // client talks to the region the server named.
                            String endpoint = "https://oss-" + response.oss_area + ".aliyuncs.com";
                            OSSCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(response.access_key_id, response
                                    .access_key_secret, response.security_token);

                            client = new OSSClient(getApplicationContext(), endpoint, credentialProvider);
                        }
                    }
                }).build();
        logic.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_CANCELED is 0, so a cancelled picker, camera or album leaves the content
        // unchanged.
        if (resultCode == RESULT_CANCELED) return;

        // photos chosen in PickPhotoView
        if (requestCode == 21793) {
            // Shown here and closed by imageLoadSuccessSubscription once the worker thread
            // finishes every copy.
            loadingDialog.show();
            final List<String> selectPaths = (List<String>) data.getSerializableExtra("intent_img_list_select");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (String path : selectPaths) {
                        // Each picked file is copied into the upload cache under a fresh name with
                        // the limits 800, 800 and 300 * 1024 (307200), and only the copy's path
                        // goes to the fragment.
                        File output = new File(SDCardUtil.getUploadTopicImageCache(), SDCardUtil.getFileName());
                        SDCardUtil.copyImageFile(new File(path), output, 800, 800, 300 * 1024);
                        fragment.addImage(output.getPath());
                    }
                    // Posted once, after the whole loop, so the dialog closes a single time
                    // however many photos were chosen.
                    EventBus.getDefault().post(new ImageLoadSuccess());
                }
            }).start();
        }
        // photo taken with the camera
        if (requestCode == CameraAlbumHelper.CAMERA_PICK_WITH_DATA) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    File tempFile = albumHelper.getTempFile();
                    File output = new File(SDCardUtil.getUploadTopicImageCache(), SDCardUtil.getFileName());
                    SDCardUtil.copyImageFile(tempFile, output, 800, 800, 300 * 1024);
                    fragment.addImage(output.getPath());
                }
            }).start();
        } else if (requestCode == CameraAlbumHelper.PHOTO_PICKED_WITH_DATA && data != null) {
            // image picked from the system album
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The content Uri is resolved to a file path by ImageUtil before copying,
                    // since copyImageFile takes a File.
                    Uri selectedImage = data.getData();
                    File output = new File(SDCardUtil.getUploadTopicImageCache(), SDCardUtil.getFileName());
                    SDCardUtil.copyImageFile(new File(ImageUtil.getImageAbsolutePath(selectedImage)),
                            output, 800, 800, 300 * 1024);
                    fragment.addImage(output.getPath());
                }
            }).start();
        }
    }

    /**
     * Returns null only when the title is empty and the first content block is empty; with an
     * empty contents list contentEmpty stays false, so even a titleless draft is returned and the
     * save prompt appears.
     */
    private TopicDraft saveDraft() {
        TopicDraft draft = fragment.saveDraftContent();
        draft.boardId = boardId;
        draft.boardName = boardName;
        // A topicId is carried over so that a saved edit later publishes as an update of the same
        // topic.
        if (isDraft) {
            draft.topicId = oldDraft.topicId;
        } else if (detailResponse != null) {
            draft.topicId = detailResponse.id;
        }

        boolean titleEmpty = StringUtils.isEmpty(draft.title);
        boolean contentEmpty = false;
        if (!draft.contents.isEmpty()) {
            contentEmpty = StringUtils.isEmpty(draft.contents.get(0).content);
        }
        return (titleEmpty && contentEmpty) ? null : draft;

    }

    /**
     * Choosing sure stores the draft and choosing back drops it; both end the screen.
     */
    private void showDialog(final TopicDraft draft) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.draft_not_save)
                .setMessage(R.string.ask_save_draft)
                .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A resumed draft keeps its draftId, so the existing row is updated
                        // instead of a second one being added.
                        if (isDraft) {
                            draft.draftId = oldDraft.draftId;
                            TopicDatabase.updateDraft(draft);
                            EventBus.getDefault().post(new DraftUpdateEvent());
                        } else {
                            List<TopicDraft> allOldDraft = TopicDatabase.getAllDraft();
                            // Only drafts tied to a topic are matched against stored ones; this
                            // branch finishes without the save toast.
                            if (draft.topicId != null) {
                                // replace an existing draft of the same topic
                                for (TopicDraft oldDraft : allOldDraft) {
                                    if (draft.topicId.equals(oldDraft.topicId)) {
                                        TopicDatabase.removeDraft(oldDraft.draftId);
                                        TopicDatabase.addDraft(draft);
                                        finish();
                                        return;
                                    }
                                }
                            }
                            TopicDatabase.addDraft(draft);
                        }
                        ToastUtil.show(R.string.save_draft);
                        dialog.dismiss();
                        finish();
                    }
                })
                .setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .show();
    }

    /**
     * Prompts for a video URL and passes it to the fragment.
     */
    private void insertVideoDialog() {
        LayoutInflater inflater = getLayoutInflater();
        View dialog = inflater.inflate(R.layout.dialog_insert_video, (ViewGroup)
                findViewById(R.id.layout_insert_video));
        final EditText et_video_url = (EditText) dialog.findViewById(R.id.et_video_url);

        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setView(dialog)
                .setPositiveButton(R.string.sure, null)
                .setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).create();
        alertDialog.show();
        // The positive listener was null at build time and is attached here; getButton only
        // returns the button once the dialog has been shown.
        Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = et_video_url.getText().toString();
                // The text is passed exactly as entered, empty input included.
                fragment.addVideoEditText(text);
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Attached to the video button in onCreate.
     */
    View.OnClickListener insertVideoClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            insertVideoDialog();
        }
    };
}
