/*
 * Checks sign-in through the WeChat and Weibo entries on the login home screen. A WeChat account
 * the backend does not know leads, through WXEntryActivity, to the nickname screen with the WeChat
 * name filled in and the password fields hidden. Once the name is retyped and checked,
 * registration closes both screens and stores a user with that name, a WeChat id and an uploaded
 * JPEG avatar. For Weibo, bob is first bound to the SDK's UID, so the entry screen logs in as bob
 * with no registration step. Forum state is read while holding its lock.
 */
package com.calmevel.hyrz.my;

import android.view.View;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.HomeActivity;
import com.calmevel.hyrz.model.my.LoginHomeActivity;
import com.calmevel.hyrz.model.my.ModifyNicknameActivity;
import com.calmevel.hyrz.model.my.weibo.WBEntryActivity;
import com.calmevel.hyrz.utils.PreferencesStore;
import com.calmevel.hyrz.wxapi.WXEntryActivity;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.Backend;
import standin.Forum;
import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J28: sign in with WeChat or Weibo through their apps (SDK stand-ins) and HTTP APIs. */
public class ThirdPartyLoginTest extends AccountTestBase {

    @Test
    public void newWeChatUserRegistersWithTheWeChatNameAndAvatar() {
        HomeActivity home = openMyTab();
        row(home, R.id.fragment_my_rv, 1).performClick();
        LoginHomeActivity loginHome = follow(LoginHomeActivity.class);
        click(loginHome, R.id.login_home_wechat);
        // The WeChat entry screen starts the next screen by itself after asynchronous work, so
        // awaitStarted polls for it before the nickname screen is followed.
        follow(WXEntryActivity.class);
        awaitStarted();
        ModifyNicknameActivity nick = follow(ModifyNicknameActivity.class);
        String wxName = text(nick, R.id.activity_modify_nickname_edit);
        // The name is passed as the message so a failure shows the actual value.
        assertTrue(wxName, wxName.startsWith("wx"));
        // A new third-party user is not asked for a password on this screen.
        assertEquals(View.GONE, nick.findViewById(R.id.activity_modify_pwd_container).getVisibility());

        // the pre-filled WeChat name is not checked (no answer to wait for) until it is edited,
        // so commit is refused
        Host.settle();
        // Committing after everything pending has settled still gives the refusal toast and keeps
        // the screen open.
        click(nick, R.id.activity_modify_commit);
        awaitToast("username unavailable");
        assertFalse(nick.isFinishing());
        // typed again, the WeChat name is checked and kept
        type(nick, R.id.activity_modify_nickname_edit, wxName);
        // The check icon becomes visible once the backend reports the name as available;
        // committing only after that is what lets registration go through.
        await("nickname check", () -> nick.findViewById(R.id.activity_modify_nickname_check).getVisibility() == View.VISIBLE);
        click(nick, R.id.activity_modify_commit);
        await("registration", nick::isFinishing);
        // Registration also finishes the login home screen underneath and brings up HomeActivity.
        assertTrue(loginHome.isFinishing());
        follow(HomeActivity.class);
        synchronized (Backend.forum()) {
            // The new user is found through the token of the session the app has just stored.
            Forum.User carol = Backend.forum().users.get(Backend.forum().tokens.get(PreferencesStore.getInstance().getSession().token));
            assertEquals(wxName, carol.username);
            assertTrue(carol.wechat.startsWith("u"));
            // the WeChat head image was fetched and uploaded as the avatar
            assertEquals("image/jpeg", Backend.forum().files.get(carol.avatar.substring(Backend.BASE_URL.length())).type);
        }
    }

    @Test
    public void boundWeiboAccountLogsIn() {
        synchronized (Backend.forum()) {
            // Setting bob's weibo field to the SDK UID makes this a returning Weibo user, so no
            // nickname step follows.
            Backend.forum().users.get(Forum.BOB_ID).weibo = SsoHandler.UID;
        }
        HomeActivity home = openMyTab();
        row(home, R.id.fragment_my_rv, 1).performClick();
        LoginHomeActivity loginHome = follow(LoginHomeActivity.class);
        click(loginHome, R.id.login_home_weibo);
        WBEntryActivity weibo = follow(WBEntryActivity.class);
        // Success is judged by the login home screen closing, after which the entry screen must
        // have closed too.
        await("Weibo login", loginHome::isFinishing);
        assertTrue(weibo.isFinishing());
        synchronized (Backend.forum()) {
            assertEquals(Forum.BOB_ID, Backend.forum().tokens.get(PreferencesStore.getInstance().getSession().token));
        }
        // Row 1 of the My tab updates to the logged-in user's name once the profile has been
        // fetched.
        await("My tab shows bob", () -> "bob".equals(text(row(home, R.id.fragment_my_rv, 1), R.id.fragment_my_name)));
    }

    private static void awaitStarted() {
        // Polls with peek so the intent stays queued for the following follow call.
        await("next screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
    }
}
