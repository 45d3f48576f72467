/*
 * Edits the profile in MyProfileEditActivity, reached from the My tab and the profile header's
 * edit button, and checks the Backend user, the user info PreferencesStore keeps and the screens
 * still open. A new avatar passes through two results: the photo dialog starts a gallery pick,
 * whose answer starts CutPhotoActivity, whose answer returns to the editor. The test launches the
 * crop screen itself from the captured intent and feeds its result back, and commit is the
 * toolbar's commit action. Screens are 360×800dp unless a test sets other qualifiers.
 */
package com.calmevel.hyrz.my;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.calmevel.hyrz.JobTestBase;
import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.HomeActivity;
import com.calmevel.hyrz.model.my.CutPhotoActivity;
import com.calmevel.hyrz.model.my.MyProfileActivity;
import com.calmevel.hyrz.model.my.MyProfileEditActivity;
import com.calmevel.hyrz.utils.PreferencesStore;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import standin.Backend;
import standin.Forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J32: edit the profile. */
@Config(qualifiers = "w360dp-h800dp")
public class EditProfileTest extends JobTestBase {

    /**
     * Profile screen the editor opens over, kept so the first test can check its header after the
     * editor closes.
     */
    private MyProfileActivity profile;

    private MyProfileEditActivity openEditor(HomeActivity home) {
        // The My tab row titled with the user's name opens the profile.
        assertTrue(MyTabTest.row(MyTabTest.openMyTab(home), "alice").performClick());
        profile = follow(MyProfileActivity.class);
        assertTrue(ProfileTest.header(profile).findViewById(R.id.profile_edit_btn).performClick());
        return follow(MyProfileEditActivity.class);
    }

    private static void commit(Activity editor) {
        // performIdentifierAction returns true only if the commit item was handled.
        assertTrue(((Toolbar) editor.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_commit, 0));
    }

    @Test
    public void newAvatarNicknameAndBioReachTheServerAndEveryScreen() throws IOException {
        logIn(Forum.USER_PHONE);
        HomeActivity home = launch(HomeActivity.class, null);
        MyProfileEditActivity editor = openEditor(home);
        ((EditText) editor.findViewById(R.id.my_profile_edit_nickname)).setText("alice_2");
        ((EditText) editor.findViewById(R.id.my_profile_edit_info)).setText("Bio from the editor");

        // avatar: album in the photo dialog, the gallery hands back a picture, then the crop
        click(editor, R.id.my_profile_edit_avatar_btn);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The take_photo entry starts a pick, as the next assertion requires.
        assertTrue(dialog.findViewById(R.id.take_photo).performClick());
        ShadowActivity shadow = shadowOf(editor);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // A 640×640 blue PNG under DCIM is the picture the gallery hands back.
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/blue.png");
        picture.getParentFile().mkdirs();
        Bitmap blue = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            blue.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals(CutPhotoActivity.class.getName(), crop.intent.getComponent().getClassName());
        // Robolectric only records started activities, so the crop screen is launched by hand from
        // the captured intent.
        CutPhotoActivity cut = launch(CutPhotoActivity.class, crop.intent);
        click(cut, R.id.tv_crop_photo);
        // On this portrait screen, cropping finishes the crop screen.
        assertTrue(cut.isFinishing());
        // The crop's result code and intent return to the editor under the crop request's code.
        shadow.receiveResult(crop.intent, shadowOf(cut).getResultCode(), shadowOf(cut).getResultIntent());

        commit(editor);
        await("editor closed", editor::isFinishing);
        synchronized (Backend.forum()) {
            Forum.User alice = Backend.forum().users.get(Forum.USER_ID);
            assertEquals("alice_2", alice.username);
            assertEquals("Bio from the editor", alice.bio);
            // The uploaded avatar is stored under a .jpg name, and the cached user info holds the
            // same url.
            assertTrue(alice.avatar.endsWith(".jpg"));
            assertEquals(alice.avatar, PreferencesStore.getInstance().getUserInfo().avatar.url);
        }
        assertEquals("alice_2", PreferencesStore.getInstance().getUserInfo().username);
        // the profile below and the My tab show the new name (SessionEvent)
        await("profile header", () -> "alice_2".equals(ProfileTest.text(ProfileTest.header(profile), R.id.profile_name)));
        RecyclerView my = home.findViewById(R.id.fragment_my_rv);
        await("my tab header", () -> MyTabTest.rows(my).contains("alice_2"));
    }

    @Test
    @Config(qualifiers = "w800dp-h360dp")
    public void cropOnAScreenWiderThanTallKeepsTheCropScreenOpen() throws IOException {
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/wide.png");
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The crop screen takes the picture's path as an extra, so no editor is needed.
        CutPhotoActivity cut = launch(CutPhotoActivity.class, new Intent().putExtra("action_photo_path", picture.getPath()));
        click(cut, R.id.tv_crop_photo);
        // Unlike the portrait case, cropping leaves the screen open.
        assertFalse(cut.isFinishing());
    }

    @Test
    public void aTakenOrEmptyNicknameGetsItsMessageAndNothingIsSent() {
        logIn(Forum.USER_PHONE);
        HomeActivity home = launch(HomeActivity.class, null);
        MyProfileEditActivity editor = openEditor(home);
        EditText nickname = editor.findViewById(R.id.my_profile_edit_nickname);

        // A name another user holds, so its check shows the taken toast.
        nickname.setText("bob");
        await("taken toast", () -> "用户名已被占用".equals(ShadowToast.getTextOfLatestToast()));
        // Committing after a failed check shows the input-error toast.
        commit(editor);
        await("input error toast", () -> "输入有误".equals(ShadowToast.getTextOfLatestToast()));

        // With an empty name, commit sends nothing, leaves no dialog showing and keeps the editor
        // open.
        nickname.setText("");
        commit(editor);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(editor.isFinishing());
        synchronized (Backend.forum()) {
            assertEquals("alice", Backend.forum().users.get(Forum.USER_ID).username);
        }

        // a free name without a new avatar is saved without an upload
        String avatar = PreferencesStore.getInstance().getUserInfo().avatar.url;
        nickname.setText("alice_3");
        // The check mark shows once the name has been accepted.
        await("name checked", () -> editor.findViewById(R.id.activity_my_profile_modify_nickname_check)
                .getVisibility() == View.VISIBLE);
        commit(editor);
        await("editor closed", editor::isFinishing);
        synchronized (Backend.forum()) {
            assertEquals("alice_3", Backend.forum().users.get(Forum.USER_ID).username);
            // The avatar is unchanged, since no new picture was chosen.
            assertEquals(avatar, Backend.forum().users.get(Forum.USER_ID).avatar);
        }
    }
}
