/*
 * Lets the signed-in user change avatar, nickname and bio, starting from the user info held in
 * PreferencesStore. Nickname edits are checked for length locally and then by a server request,
 * which sets allowCommit. The menu action shows a loading dialog and, when allowed, uploads the
 * cropped avatar first and then the name and bio. Avatar picking goes through CameraAlbumHelper,
 * whose results arrive in onActivityResult and are cropped and previewed; commitUserInfo later
 * reads the crop's temp file. Each successful response writes the updated user back to
 * PreferencesStore, and the last one closes the screen.
 */
package com.calmevel.hyrz.model.my;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.BaseActivity;
import com.calmevel.hyrz.controller.CameraAlbumHelper;
import com.calmevel.hyrz.network.handler.RequestLogic;
import com.calmevel.hyrz.network.koalahttp.KoalaTaskListener;
import com.calmevel.hyrz.network.request.AvatarRequest;
import com.calmevel.hyrz.network.request.BaseRequest;
import com.calmevel.hyrz.network.request.NicknameRequest;
import com.calmevel.hyrz.network.request.UpdateUserInfoRequest;
import com.calmevel.hyrz.network.response.AvatarResponse;
import com.calmevel.hyrz.network.response.NicknameResponse;
import com.calmevel.hyrz.network.response.SessionResponse;
import com.calmevel.hyrz.utils.ImageUtil;
import com.calmevel.hyrz.utils.PreferencesStore;
import com.calmevel.hyrz.utils.ShowError;
import com.calmevel.hyrz.utils.StringUtils;
import com.calmevel.hyrz.utils.ToastUtil;
import com.calmevel.hyrz.views.LoadingDialog;
import com.calmevel.hyrz.views.MyToolbar;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class MyProfileEditActivity extends BaseActivity {
    private CameraAlbumHelper albumHelper;
    private EditText nickname, bio;
    private ImageView nicknameCheck;
    /**
     * Gate for the commit action. It is set synchronously by the length checks and asynchronously
     * by the server nickname check.
     */
    private boolean allowCommit;
    private SimpleDraweeView avatar;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadingDialog = new LoadingDialog(this);
        setContentView(R.layout.activity_my_profile_edit);

        nicknameCheck = (ImageView) findViewById(R.id.activity_my_profile_modify_nickname_check);
        // Starts in the focus color because the prefilled nickname is the current one and counts
        // as valid.
        nicknameCheck.setColorFilter(getResources().getColor(R.color.focus));
        nicknameCheck.setVisibility(View.VISIBLE);

        MyToolbar toolbar = (MyToolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setTitle(getString(R.string.my_edit_profile));
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                loadingDialog.show();
                commitUserInfo();
                return true;
            }
        });
        toolbar.inflateMenu(R.menu.menu_commit);

        findViewById(R.id.my_profile_edit_avatar_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result comes back through onActivityResult; the 300 and null are passed on
                // to CameraAlbumHelper as given.
                albumHelper.getCameraAlbumImage(300, null);
            }
        });

        avatar = (SimpleDraweeView) findViewById(R.id.my_profile_edit_avatar);
        nickname = (EditText) findViewById(R.id.my_profile_edit_nickname);
        bio = (EditText) findViewById(R.id.my_profile_edit_info);

        // Created only after the button listener above is set. It is used only when the button is
        // clicked, so by then it exists.
        albumHelper = new CameraAlbumHelper(this);

        SessionResponse response = PreferencesStore.getInstance().getUserInfo();

        avatar.setImageURI(response.avatar.url);

        // True at the start because the fields are filled from stored user info. setText runs
        // before the watcher is added, so that initial text triggers no server check.
        allowCommit = true;

        nickname.setText(response.username);
        nickname.setSelection(nickname.length());
        nickname.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // An empty field hides the indicator and blocks commit without asking the server.
                if (editable.length() == 0) {
                    nicknameCheck.setVisibility(View.INVISIBLE);
                    allowCommit = false;
                } else if (editable.length() < 2) {
                    nicknameCheck.setColorFilter(getResources().getColor(R.color.light));
                    nicknameCheck.setVisibility(View.VISIBLE);
                    allowCommit = false;
                } else if (editable.length() > 15) {
                    nicknameCheck.setColorFilter(getResources().getColor(R.color.light));
                    nicknameCheck.setVisibility(View.VISIBLE);
                    allowCommit = false;
                } else
                    checkNickname(editable.toString());
            }
        });
        bio.setText(response.bio);
        bio.setSelection(bio.length());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 0 is RESULT_CANCELED, so a cancelled pick or crop leaves the current avatar unchanged.
        if (resultCode == RESULT_CANCELED) return;
        // Both 4113 and 4114 hand the returned data to startCrop, differing only in its boolean
        // flag. 4115 carries the crop's result path.
        if (requestCode == CameraAlbumHelper.CAMERA_PICK_WITH_DATA) {
            albumHelper.startCrop(data, true);
        } else if (requestCode == CameraAlbumHelper.PHOTO_PICKED_WITH_DATA) {
            albumHelper.startCrop(data, false);
        } else if (requestCode == CameraAlbumHelper.PHOTO_CUT_DATA) {
            if (data != null) {
                String path = data.getStringExtra("action_photo_path");
                if (!StringUtils.isEmpty(path)) {
                    Uri file = Uri.parse("file://" + path);
                    if (file != null) {
                        // Drops any cached image for this file URI, so the preview shows the new
                        // file rather than a stale bitmap.
                        ImagePipeline imagePipeline = Fresco.getImagePipeline();
                        imagePipeline.evictFromMemoryCache(file);
                        imagePipeline.evictFromDiskCache(file);
                        imagePipeline.evictFromCache(file);
                        avatar.setImageURI(file);
                    }
                }
            }
        }
    }

    /**
     * Runs as step one of saving. With bytes it uploads the avatar and moves on to updateUser only
     * after success; with null it goes straight to updateUser.
     */
    private void commitAvatar(byte[] avatarByte) {
        if (avatarByte != null) {
            AvatarRequest request = new AvatarRequest();
            // Sent as a multipart part named "avatar" with file name avatar.jpg.
            RequestBody requestBody = RequestBody.create(MediaType.parse("image/*"), avatarByte);
            request.addExtra(new BaseRequest.Request("avatar", "avatar.jpg", requestBody));
            new RequestLogic.Builder().setTaskId("set_avatar").setRequest(request).
                    setListener(new KoalaTaskListener<AvatarResponse>() {
                        @Override
                        protected void onResponse(AvatarResponse result) {
                            // The returned avatar replaces the one inside the stored session
                            // before the name and bio are sent, so the stored user shows the new
                            // avatar even if the next step fails.
                            if (result.respCode == 0) {
                                SessionResponse userInfo = PreferencesStore.getInstance().getUserInfo();
                                userInfo.avatar = result;
                                PreferencesStore.getInstance().saveUserInfo(userInfo);
                                albumHelper.clearCache();

                                updateUser();
                            } else {
                                // On failure the chain stops here: the dialog closes, the error
                                // code is shown as a toast, and the screen stays open.
                                loadingDialog.dismiss();
                                ToastUtil.show(ShowError.showError(result.respError.code));
                            }
                        }
                    }).build().execute();
        } else {
            updateUser();
        }
    }

    /**
     * Last step of saving: sends the current nickname and bio texts as they are. On success the
     * server's SessionResponse replaces the stored user and the screen closes.
     */
    private void updateUser() {
        final UpdateUserInfoRequest request = new UpdateUserInfoRequest();
        request.addParams("username", nickname.getText().toString());
        request.addParams("bio", bio.getText().toString());
        new RequestLogic.Builder().setTaskId("user").setRequest(request).setListener(new KoalaTaskListener<SessionResponse>() {
            @Override
            protected void onResponse(SessionResponse result) {
                if (result.respCode == 0) {
                    PreferencesStore.getInstance().saveUserInfo(result);
                    loadingDialog.dismiss();
                    finish();
                } else {
                    loadingDialog.dismiss();
                    ToastUtil.show(ShowError.showError(result.respError.code));
                }
            }
        }).build().execute();
    }

    /**
     * Asynchronous server check; the indicator and allowCommit change only when the response
     * arrives, and only while the field still holds the name that was checked.
     */
    private void checkNickname(final String nickname) {
        final NicknameRequest request = new NicknameRequest();
        request.addParams("username", nickname);
        new RequestLogic.Builder().setTaskId("validates_nickname").setRequest(request).setListener(new KoalaTaskListener<NicknameResponse>() {
            @Override
            protected void onResponse(NicknameResponse result) {
                if (!nickname.equals(MyProfileEditActivity.this.nickname.getText().toString())) return;
                // When respCode is not 0, allowCommit keeps its earlier value and only the
                // indicator is made visible.
                if (result.respCode == 0) {
                    if (result.validate) {
                        nicknameCheck.setColorFilter(getResources().getColor(R.color.focus));
                        allowCommit = true;
                    } else {
                        nicknameCheck.setColorFilter(getResources().getColor(R.color.light));
                        allowCommit = false;
                        ToastUtil.show(ShowError.showError(result.code));
                    }
                }

                // Runs for every response to the current name, success or not.
                nicknameCheck.setVisibility(View.VISIBLE);
            }
        }).build().execute();
    }

    /**
     * Called right after the loading dialog is shown. The avatar upload, and through it the
     * profile update, runs only when getCropTempUri returns a file.
     */
    private void commitUserInfo() {
        if (allowCommit) {
            Uri file = albumHelper.getCropTempUri();
            if (file != null) {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                // The decoded crop is compressed to bytes here; commitAvatar sends whatever bytes
                // this returns, or skips the upload when they are null.
                byte[] avatarByte = ImageUtil.compressImage(bitmap,100);
                commitAvatar(avatarByte);
            }
        } else {
            loadingDialog.dismiss();
            ToastUtil.show(getString(R.string.toast_input_error));
        }
    }
}
