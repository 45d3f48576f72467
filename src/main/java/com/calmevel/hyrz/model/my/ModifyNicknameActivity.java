/*
 * Collects a nickname, an optional password and an avatar for a registration request passed in
 * through the launching intent, then submits it and opens the home screen on success. Every
 * nickname edit runs a length check, and names of 2 to 15 characters go to the server for
 * validation. The reply sets usernameAvailable and the colours of the check icon and commit
 * button. commit() refuses to send until that flag is true, then adds the typed fields, the avatar
 * bytes and any invitation code to the same request object. Avatar bytes come either from a
 * cropped image chosen through CameraAlbumHelper or from a remote header URL downloaded on a
 * background thread.
 */
package com.calmevel.hyrz.model.my;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.BaseActivity;
import com.calmevel.hyrz.controller.CameraAlbumHelper;
import com.calmevel.hyrz.controller.HomeActivity;
import com.calmevel.hyrz.network.handler.RequestLogic;
import com.calmevel.hyrz.network.koalahttp.KoalaTaskListener;
import com.calmevel.hyrz.network.request.BaseRequest;
import com.calmevel.hyrz.network.request.NicknameRequest;
import com.calmevel.hyrz.network.request.RegistrationsRequest;
import com.calmevel.hyrz.network.response.NicknameResponse;
import com.calmevel.hyrz.network.response.SessionResponse;
import com.calmevel.hyrz.utils.ImageUtil;
import com.calmevel.hyrz.utils.PreferencesStore;
import com.calmevel.hyrz.utils.SDCardUtil;
import com.calmevel.hyrz.utils.ShowError;
import com.calmevel.hyrz.utils.StringUtils;
import com.calmevel.hyrz.utils.ToastUtil;
import com.calmevel.hyrz.views.LoadingDialog;
import com.calmevel.hyrz.views.MyButton;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class ModifyNicknameActivity extends BaseActivity {

    private EditText nickname, pwd;
    /**
     * Set true only when the server reports the current text valid; any edit that leaves fewer
     * than 2 or more than 15 characters resets it to false.
     */
    private boolean usernameAvailable;
    private ImageView check;
    /**
     * Compressed avatar image sent as a multipart part; it is filled by the crop file in commit()
     * or by the background download, whichever wrote it last.
     */
    private byte[] avatarByte;
    private CameraAlbumHelper albumHelper;
    private MyButton commit;
    /**
     * Registration request taken from the launching intent. Its params decide which fields show,
     * and commit() fills and sends it; when it is null, commit() sends nothing.
     */
    private RegistrationsRequest request;
    private SimpleDraweeView avatar;
    /**
     * The invitation code is added to the request only when non-empty; headerUrl is a remote
     * avatar that is shown and downloaded at start.
     */
    private String invitation,headerUrl;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadingDialog = new LoadingDialog(this);
        setContentView(R.layout.activity_modify_nickname);
        invitation = getIntent().getStringExtra("intent_invitation");
        albumHelper = new CameraAlbumHelper(this);
        View pwdContainer = findViewById(R.id.activity_modify_pwd_container);
        findViewById(R.id.activity_modify_nickname_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the picker with 300 as the size argument; the picked and cropped results
                // come back through onActivityResult.
                albumHelper.getCameraAlbumImage(300, null);
            }
        });
        request = (RegistrationsRequest) getIntent().getSerializableExtra("intent_register_type");
        headerUrl = getIntent().getStringExtra("intent_wx_header_url");
        ImageView icon = (ImageView) findViewById(R.id.close_icon);
        avatar = (SimpleDraweeView) findViewById(R.id.activity_modify_nickname_avatar);
        // With a header URL the avatar is shown at once and its bytes are fetched in the
        // background, so commit() can upload them without a new pick.
        if (!StringUtils.isEmpty(headerUrl)) {
            avatar.setImageURI(headerUrl);
            downloadAvatar(headerUrl);
        }
        icon.setColorFilter(getResources().getColor(R.color.light));
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        check = (ImageView) findViewById(R.id.activity_modify_nickname_check);
        check.setColorFilter(getResources().getColor(R.color.light));
        check.setVisibility(View.INVISIBLE);
        nickname = (EditText) findViewById(R.id.activity_modify_nickname_edit);
        pwd = (EditText) findViewById(R.id.activity_modify_nickname_pwd);
        pwd.setOnEditorActionListener(editorActionListener);
        commit = (MyButton) findViewById(R.id.activity_modify_commit);
        commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commit();
            }
        });

        // The request's existing params drive the form: a phone_number key shows the password
        // container, and username or avatar_url values pre-fill the nickname and avatar.
        if (request != null) {
            if (request.getParams().containsKey("phone_number"))
                pwdContainer.setVisibility(View.VISIBLE);
            else pwdContainer.setVisibility(View.GONE);
            if (request.getParams().containsKey("username")) {
                nickname.setText(request.getParams().get("username"));
                // Puts the cursor after the pre-filled name.
                nickname.setSelection(nickname.length());
            }
            if (request.getParams().containsKey("avatar_url"))
                avatar.setImageURI(request.getParams().get("avatar_url"));
        }

        // Registered after pre-filling, so setting the initial username sends no validation; the
        // flag stays false until the user edits the name.
        nickname.addTextChangedListener(textWatcher);
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only lengths 2 to 15 reach the server. For example, "a" (1 character) or a
            // 16-character name greys out the button and shows the light check icon, while an
            // empty field hides the icon entirely.
            if (s.length() == 0) {
                commit.getBackground().setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC);
                check.setVisibility(View.INVISIBLE);
                usernameAvailable = false;
            } else if (s.length() < 2) {
                commit.getBackground().setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC);
                check.setColorFilter(getResources().getColor(R.color.light));
                check.setVisibility(View.VISIBLE);
                usernameAvailable = false;
            } else if (s.length() > 15) {
                commit.getBackground().setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC);
                check.setColorFilter(getResources().getColor(R.color.light));
                check.setVisibility(View.VISIBLE);
                usernameAvailable = false;
            } else {
                // Each edit in range sends its own request; only the reply for the text still in
                // the field sets the flag.
                checkNickname(s.toString());
            }
        }
    };

    private void checkNickname(final String nick) {
        // This local request shadows the registration request field; it carries only the username
        // to validate.
        NicknameRequest request = new NicknameRequest();
        request.addParams("username", nick);
        new RequestLogic.Builder()
                .setTaskId("validates_nickname")
                .setRequest(request)
                .setListener(new KoalaTaskListener<NicknameResponse>() {
                    @Override
                    protected void onResponse(NicknameResponse result) {
                        // A reply for a name edited since is stale and changes nothing.
                        if (!nick.equals(nickname.getText().toString())) return;
                        // On a non-zero respCode the icon colour and the flag keep their previous
                        // values, and the icon is only made visible.
                        if (result.respCode == 0) {
                            if (result.validate) {
                                check.setColorFilter(getResources().getColor(R.color.focus));
                                commit.getBackground().setColorFilter(getResources().getColor(R.color.focus), PorterDuff.Mode.SRC);
                                usernameAvailable = true;
                            } else {
                                check.setColorFilter(getResources().getColor(R.color.light));
                                commit.getBackground().setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC);
                                usernameAvailable = false;
                                // For a rejected name, the message shown comes from mapping
                                // result.code through ShowError.
                                ToastUtil.show(ShowError.showError(result.code));
                            }
                        }
                        check.setVisibility(View.VISIBLE);
                    }
                }).build().execute();
    }

    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Either the Enter key (IME_NULL) or the Done action submits; returning true consumes
            // every editor action, including the others.
            if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE) {
                commit();
            }
            return true;
        }
    };

    private void commit() {
        // The dialog is shown first, then dismissed either at once on the rejected path or in the
        // server reply handler.
        loadingDialog.show();
        if (!usernameAvailable) {
            loadingDialog.dismiss();
            ToastUtil.show("username unavailable");
        } else if (request != null) {
            request.addParams("username", nickname.getText().toString());
            if (pwd.isShown())
                request.addParams("password", pwd.getText().toString());
            // A cropped image in the helper's temp file takes precedence: when it decodes, it
            // replaces any bytes from the downloaded header; otherwise the earlier avatarByte is
            // kept.
            Bitmap bitmap = BitmapFactory.decodeFile(albumHelper.getCropTempUri().getPath());
            if (bitmap != null)
                avatarByte = ImageUtil.compressImage(bitmap, 100);
            if (avatarByte != null) {
                // The bytes are attached as an extra multipart part named avatar with the file
                // name avatar.jpg.
                RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), avatarByte);
                request.addExtra(new BaseRequest.Request("avatar", "avatar.jpg", requestFile));
            }
            if (!StringUtils.isEmpty(invitation)) {
                request.addParams("invitation_code", invitation);
            }
            new RequestLogic.Builder()
                    .setTaskId("RegisterRequest")
                    .setRequest(request)
                    .setListener(new KoalaTaskListener<SessionResponse>() {
                        @Override
                        protected void onResponse(SessionResponse result) {
                            // On success the session is saved before HomeActivity starts on the
                            // My tab, and this screen finishes so Back does not return
                            // to it.
                            if (result.respCode == 0) {
                                loadingDialog.dismiss();
                                PreferencesStore.getInstance().saveSession(result);
                                Intent intent = new Intent();
                                intent.putExtra("intent_key_fragment_name", MyFragment.class.getName());
                                intent.setClass(ModifyNicknameActivity.this, HomeActivity.class);
                                // Replaces the HomeActivity below, so only one is left on the back stack.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                            } else {
                                loadingDialog.dismiss();
                                // On failure the message is mapped from respError.code and the
                                // form stays open for another try.
                                ToastUtil.show(ShowError.showError(result.respError.code));
                            }
                        }
                    }).build().execute();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every non-cancelled result is handled. The first two codes start cropping with true or
        // false, and the third delivers the path of the resulting photo.
        if (resultCode != Activity.RESULT_CANCELED) {
            if (requestCode == CameraAlbumHelper.CAMERA_PICK_WITH_DATA) {
                albumHelper.startCrop(data,true);
            } else if (requestCode == CameraAlbumHelper.PHOTO_PICKED_WITH_DATA) {
                albumHelper.startCrop(data,false);
            } else if (requestCode == CameraAlbumHelper.PHOTO_CUT_DATA) {
                if (data == null) return;
                final String photoPath = data.getStringExtra("action_photo_path");
                if (!StringUtils.isEmpty(photoPath)) {
                    Uri uri = Uri.parse("file://" + photoPath);
                    if (uri != null) {
                        ImagePipeline imagePipeline = Fresco.getImagePipeline();
                        // The file URI is evicted from Fresco's memory and disk caches, so a file
                        // rewritten under the same path is not served from cache.
                        imagePipeline.evictFromMemoryCache(uri);
                        imagePipeline.evictFromDiskCache(uri);
                        imagePipeline.evictFromCache(uri);
                        // Only the preview changes here; commit() reads the crop temp file again
                        // to build the upload bytes.
                        avatar.setImageURI(uri);
                    }
                }
            }
        }
    }

    // Downloads the remote avatar into the cache and keeps its compressed bytes for registration.
    private void downloadAvatar(final String headerUrl) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(headerUrl);
                    URLConnection conn = url.openConnection();
                    // Short timeouts of 1 s to connect and 2 s to read; any exception is printed
                    // and leaves avatarByte unchanged.
                    conn.setConnectTimeout(1000);
                    conn.setReadTimeout(2000);
                    InputStream    inStream    = conn.getInputStream();
                    // A random UUID name under the message cache directory keeps repeated
                    // downloads from overwriting each other.
                    final File file = new File(SDCardUtil.getMessageCache(), "" + UUID.randomUUID());
                    FileOutputStream fs = new FileOutputStream(file);
                    int    byteread  ;
                    byte[] buffer = new byte[1024];
                    // Copies in 1024-byte chunks until read returns -1 at end of stream.
                    while ((byteread = inStream.read(buffer)) != -1) {
                        fs.write(buffer, 0, byteread);
                    }
                    fs.flush();
                    fs.close();
                    // Decoding and assigning avatarByte happen on the main thread, the same thread
                    // commit() runs on, so the field is never written from the download thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                            avatarByte = ImageUtil.compressImage(bitmap, 100);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }
}
