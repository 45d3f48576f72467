/*
 * Drives the forgot-password flow through the app's screens and checks the result against the
 * backend's forum state. The first test goes from the My tab to the mobile login, through the
 * SMS-code screen to the reset screen, and sets a new password. It then hands the same
 * LoginMobileActivity controller the relaunch intent and logs in with the new password. The second
 * test shows that refusals on each screen leave the stored password unchanged. Both tests share
 * verify, which asks for a code, reads it back from the backend and submits it, and both read
 * forum state while holding its lock.
 */
package com.calmevel.hyrz.my;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.HomeActivity;
import com.calmevel.hyrz.model.my.FindPwdActivity;
import com.calmevel.hyrz.model.my.LoginHomeActivity;
import com.calmevel.hyrz.model.my.LoginMobileActivity;
import com.calmevel.hyrz.model.my.ResetPwdActivity;
import com.calmevel.hyrz.utils.PreferencesStore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.Backend;
import standin.Forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** J30: reset a forgotten password by SMS code, then log in with the new one. */
public class ResetPasswordTest extends AccountTestBase {

    @Test
    public void resetsThePasswordAndLogsInWithIt() throws Exception {
        HomeActivity home = openMyTab();
        // For a guest, row 1 of the My tab list is the login entry, and tapping it opens
        // LoginHomeActivity.
        row(home, R.id.fragment_my_rv, 1).performClick();
        click(follow(LoginHomeActivity.class), R.id.login_home_mobile);
        // The controller is kept, not just the activity, so the same login screen can later
        // receive the singleTask intent through newIntent.
        ActivityController<LoginMobileActivity> login = followController(LoginMobileActivity.class);
        click(login.get(), R.id.login_mobile_forget_pwd);
        // verify returns the reset screen only after the code screen has finished, so the code was
        // accepted before any password is typed.
        ResetPwdActivity reset = verify(follow(FindPwdActivity.class), Forum.USER_PHONE);

        type(reset, R.id.et_input_new_pwd, "fresh123");
        type(reset, R.id.et_input_pwd_again, "fresh123");
        click(reset, R.id.btn_reset_pwd_commit);
        // Waiting for the screen to finish means the server has answered before the toast and the
        // stored password are checked.
        await("reset", reset::isFinishing);
        awaitToast(string(reset, R.string.reset_pwd_success));
        synchronized (Backend.forum()) {
            assertEquals("fresh123", Backend.forum().users.get(Forum.USER_ID).password);
        }

        // As singleTask, the login screen below is brought forward (the reset screens above it are
        // closed) rather than a second one opened, so logging in leaves no login screen.
        Intent again = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginMobileActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, home.getPackageManager()
                .getActivityInfo(again.getComponent(), 0).launchMode);
        // Hands the intent to the existing activity, as singleTask does, instead of building a new
        // one, so the typing below goes to the same screen.
        login.newIntent(again);
        type(login.get(), R.id.login_mobile_phone, Forum.USER_PHONE);
        type(login.get(), R.id.login_mobile_pwd, "fresh123");
        click(login.get(), R.id.login_mobile_commit);
        await("login", login.get()::isFinishing);
        synchronized (Backend.forum()) {
            // A successful login stores a session whose token the backend maps to this user's id,
            // which proves the new password was accepted.
            assertEquals(Forum.USER_ID, Backend.forum().tokens.get(PreferencesStore.getInstance().getSession().token));
        }
    }

    @Test
    public void unknownPhoneEmptyCodeAndUnequalPasswordsAreRefused() {
        // Starts directly on the forgot-password screen, with no login screen beneath it.
        FindPwdActivity find = launch(FindPwdActivity.class, null);
        // The backend has no user with this number, so asking for a code ends in the
        // wrong_phone_number toast.
        type(find, R.id.find_pwd_phone, "13900000009");
        click(find, R.id.find_pwd_code_btn);
        awaitToast(string(find, R.string.wrong_phone_number));
        // Committing with the code field still empty is refused with its own toast.
        click(find, R.id.find_pwd_commit);
        awaitToast(string(find, R.string.verifyCode_is_empty));

        // The same screen then succeeds with the known phone, so the refusals above did not leave
        // it stuck.
        ResetPwdActivity reset = verify(find, Forum.USER_PHONE);
        // With both password fields empty the commit gives input_null; with only the first one
        // filled it gives pwd_not_equal.
        click(reset, R.id.btn_reset_pwd_commit);
        awaitToast(string(reset, R.string.input_null));
        type(reset, R.id.et_input_new_pwd, "fresh123");
        click(reset, R.id.btn_reset_pwd_commit);
        awaitToast(string(reset, R.string.pwd_not_equal));
        assertFalse(reset.isFinishing());
        synchronized (Backend.forum()) {
            assertEquals(Forum.USER_PASSWORD, Backend.forum().users.get(Forum.USER_ID).password);
        }
    }

    /** On the forgot-password screen: asks for a code for the phone and submits it. */
    private static ResetPwdActivity verify(FindPwdActivity find, String phone) {
        type(find, R.id.find_pwd_phone, phone);
        click(find, R.id.find_pwd_code_btn);
        // The code reaches the backend asynchronously, so the test polls until lastCode stops
        // returning null for this phone before typing it in.
        await("code sent", () -> Backend.lastCode(phone) != null);
        type(find, R.id.find_pwd_code, Backend.lastCode(phone));
        click(find, R.id.find_pwd_commit);
        await("code verified", find::isFinishing);
        return follow(ResetPwdActivity.class);
    }
}
