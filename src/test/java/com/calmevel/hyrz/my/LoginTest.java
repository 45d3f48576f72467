/*
 * Logs in by mobile number from the My tab and checks the result on both sides: the session token
 * that PreferencesStore holds must map to the user in Backend.forum().tokens, and the header must
 * switch to the user's name. The second test checks that an empty phone and a wrong password are
 * refused by toast, leaving the screen open and no session stored.
 */
package com.calmevel.hyrz.my;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.HomeActivity;
import com.calmevel.hyrz.model.my.LoginHomeActivity;
import com.calmevel.hyrz.model.my.LoginMobileActivity;
import com.calmevel.hyrz.utils.PreferencesStore;

import org.junit.Test;

import standin.Backend;
import standin.Forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J27: log in by mobile number and password from the My tab. */
public class LoginTest extends AccountTestBase {

    @Test
    public void logsInByMobileFromTheMyTab() {
        HomeActivity home = openMyTab();
        // While logged out, the row at index 1 of the My list carries the login text in its name
        // view.
        assertEquals(string(home, R.string.login), text(row(home, R.id.fragment_my_rv, 1), R.id.fragment_my_name));
        row(home, R.id.fragment_my_rv, 1).performClick();
        LoginHomeActivity loginHome = follow(LoginHomeActivity.class);
        click(loginHome, R.id.login_home_mobile);
        LoginMobileActivity login = follow(LoginMobileActivity.class);

        type(login, R.id.login_mobile_phone, Forum.USER_PHONE);
        type(login, R.id.login_mobile_pwd, Forum.USER_PASSWORD);
        click(login, R.id.login_mobile_commit);

        await("login", login::isFinishing);
        // Success closes the login home screen beneath the mobile login screen as well.
        assertTrue(loginHome.isFinishing());
        String token = PreferencesStore.getInstance().getSession().token;
        synchronized (Backend.forum()) {
            // The token saved on the device must be one the backend issued for this user; the map
            // is read under the forum lock.
            assertEquals(Forum.USER_ID, Backend.forum().tokens.get(token));
        }
        await("My tab shows the user", () -> "alice".equals(text(row(home, R.id.fragment_my_rv, 1), R.id.fragment_my_name)));
    }

    @Test
    public void emptyPhoneAndWrongPasswordAreRefused() {
        LoginMobileActivity login = launch(LoginMobileActivity.class, null);
        // Only the password is typed, so the empty phone is the first check that fails.
        type(login, R.id.login_mobile_pwd, Forum.USER_PASSWORD);
        click(login, R.id.login_mobile_commit);
        awaitToast(string(login, R.string.phone_is_empty));

        type(login, R.id.login_mobile_phone, Forum.USER_PHONE);
        // The prefixed password never matches the stored one, so the login is refused with the
        // wrong-password toast.
        type(login, R.id.login_mobile_pwd, "not-" + Forum.USER_PASSWORD);
        click(login, R.id.login_mobile_commit);
        awaitToast(string(login, R.string.wrong_password));
        assertTrue(!login.isFinishing());
        assertNull(PreferencesStore.getInstance().getSession());
    }
}
