/*
 * Walks the registration path by mobile number. The phone screen asks for a code and checks it
 * against Backend.lastCode. The nickname screen checks the name, takes a password and an avatar
 * from the camera and crop screens, and its commit creates the user. The first test starts from
 * the My tab and checks the new user in the forum, its session token and its square uploaded
 * avatar. The others check refusals for a taken phone, a wrong code, a taken nickname and a name
 * changed before its check answered, with verifyPhone holding the code steps they share.
 */
package com.calmevel.hyrz.my;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.HomeActivity;
import com.calmevel.hyrz.model.my.CutPhotoActivity;
import com.calmevel.hyrz.model.my.LoginHomeActivity;
import com.calmevel.hyrz.model.my.ModifyNicknameActivity;
import com.calmevel.hyrz.model.my.MyFragment;
import com.calmevel.hyrz.model.my.RegisterMobileActivity;
import com.calmevel.hyrz.utils.PreferencesStore;
import com.calmevel.hyrz.utils.SDCardUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import standin.Backend;
import standin.Forum;
import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J29: register by mobile number, with a nickname, a password and a cropped camera avatar. */
public class RegisterTest extends AccountTestBase {
    /**
     * The second test asserts that no user with this number exists after the refusals, so it must
     * not belong to any seeded user.
     */
    private static final String PHONE = "13900000009";

    @Test
    public void registersByMobileAndLandsOnTheMyTab() throws IOException {
        HomeActivity home = openMyTab();
        row(home, R.id.fragment_my_rv, 1).performClick();
        click(follow(LoginHomeActivity.class), R.id.login_home_register);
        ModifyNicknameActivity nick = verifyPhone(follow(RegisterMobileActivity.class));

        type(nick, R.id.activity_modify_nickname_edit, "carol");
        // The check view becomes visible once the name has been accepted, before the password is
        // typed.
        await("nickname check", () -> nick.findViewById(R.id.activity_modify_nickname_check).getVisibility() == View.VISIBLE);
        type(nick, R.id.activity_modify_nickname_pwd, "carol123");

        // avatar: the photo dialog, the camera writes its picture, the crop screen cuts it
        click(nick, R.id.activity_modify_nickname_header);
        // The dialog's camera option must start an image capture for a result.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.take_camera).performClick());
        ShadowActivity shadow = shadowOf(nick);
        Intent camera = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera result carries no data, so the test writes a 1200x1600 JPEG as tempimg.jpg in
        // the photo cache, where the next step is expected to read it.
        Bitmap photo = Bitmap.createBitmap(1200, 1600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.MAGENTA);
        try (FileOutputStream out = new FileOutputStream(new File(SDCardUtil.getPhotoCache(), "tempimg.jpg"))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK with a null intent makes the nickname screen start the crop screen for a
        // result.
        shadow.receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        // The crop screen is built from the exact intent that was sent, and its result code and
        // intent are then handed back to the nickname screen.
        CutPhotoActivity cut = Robolectric.buildActivity(CutPhotoActivity.class, crop).setup().get();
        click(cut, R.id.tv_crop_photo);
        assertTrue(cut.isFinishing());
        shadow.receiveResult(crop, shadowOf(cut).getResultCode(), shadowOf(cut).getResultIntent());

        click(nick, R.id.activity_modify_commit);
        await("registration", nick::isFinishing);
        HomeActivity after = follow(HomeActivity.class);
        // After registration the home screen shows MyFragment, with the My icon tinted and the
        // home icon not.
        MyFragment my = (MyFragment) after.getSupportFragmentManager().findFragmentByTag(MyFragment.class.getName());
        assertNotNull(my);
        assertTrue(my.isVisible());
        assertNotNull(((ImageView) after.findViewById(R.id.my)).getColorFilter());
        assertNull(((ImageView) after.findViewById(R.id.home)).getColorFilter());
        await("My tab shows carol", () -> row(after, R.id.fragment_my_rv, 1) != null
                && "carol".equals(text(row(after, R.id.fragment_my_rv, 1), R.id.fragment_my_name)));
        synchronized (Backend.forum()) {
            Forum.User carol = Backend.forum().users.values().stream()
                    .filter(u -> PHONE.equals(u.phone)).findFirst().get();
            assertEquals("carol", carol.username);
            assertEquals("carol123", carol.password);
            assertEquals(carol.id, Backend.forum().tokens.get(PreferencesStore.getInstance().getSession().token));
            // the cropped photo was uploaded as the avatar
            Forum.Blob avatar = Backend.forum().files.get(carol.avatar.substring(Backend.BASE_URL.length()));
            assertEquals("image/jpeg", avatar.type);
            Bitmap square = BitmapFactory.decodeByteArray(avatar.data, 0, avatar.data.length);
            // The 1200x1600 photo must come back square after cropping.
            assertEquals(square.getWidth(), square.getHeight());
        }
    }

    @Test
    public void takenPhoneWrongCodeAndTakenNicknameAreRefused() {
        RegisterMobileActivity register = launch(RegisterMobileActivity.class, null);
        type(register, R.id.register_phone, Forum.USER_PHONE);
        click(register, R.id.register_phone_code_btn);
        // A phone that already has a user is refused before any code is sent.
        awaitToast(string(register, R.string.already_registered));

        type(register, R.id.register_phone, PHONE);
        click(register, R.id.register_phone_code_btn);
        await("code sent", () -> Backend.lastCode(PHONE) != null);
        // Types whichever of 000000 and 111111 differs from the sent code, so the code is wrong in
        // every case.
        type(register, R.id.register_phone_code, "000000".equals(Backend.lastCode(PHONE)) ? "111111" : "000000");
        click(register, R.id.btn_register_submit);
        awaitToast(string(register, R.string.not_yet_verified_code));
        assertFalse(register.isFinishing());

        type(register, R.id.register_phone_code, Backend.lastCode(PHONE));
        click(register, R.id.btn_register_submit);
        await("code verified", register::isFinishing);
        ModifyNicknameActivity nick = follow(ModifyNicknameActivity.class);
        type(nick, R.id.activity_modify_nickname_edit, "alice");
        // A taken name is refused by toast as soon as it is typed, and the commit is still refused
        // with username unavailable.
        awaitToast(string(nick, R.string.username_already_used));
        type(nick, R.id.activity_modify_nickname_pwd, "carol123");
        click(nick, R.id.activity_modify_commit);
        awaitToast("username unavailable");
        assertFalse(nick.isFinishing());
        synchronized (Backend.forum()) {
            // None of the refusals may have created a user with this number.
            assertTrue(Backend.forum().users.values().stream().noneMatch(u -> PHONE.equals(u.phone)));
        }
    }

    @Test
    public void aNameCutShortBeforeItsCheckAnswersIsRefused() {
        ModifyNicknameActivity nick = verifyPhone(launch(RegisterMobileActivity.class, null));
        type(nick, R.id.activity_modify_nickname_edit, "carol");
        // Shortening the name to c replaces carol before its check answers; Host.settle lets the
        // pending replies finish, and the commit must still be refused.
        type(nick, R.id.activity_modify_nickname_edit, "c");
        Host.settle();
        click(nick, R.id.activity_modify_commit);
        awaitToast("username unavailable");
        assertFalse(nick.isFinishing());
    }

    /** Asks for a code for PHONE, types what the SMS said and goes on to the nickname screen. */
    private static ModifyNicknameActivity verifyPhone(RegisterMobileActivity register) {
        type(register, R.id.register_phone, PHONE);
        click(register, R.id.register_phone_code_btn);
        await("code sent", () -> Backend.lastCode(PHONE) != null);
        type(register, R.id.register_phone_code, Backend.lastCode(PHONE));
        click(register, R.id.btn_register_submit);
        await("code verified", register::isFinishing);
        return follow(ModifyNicknameActivity.class);
    }
}
