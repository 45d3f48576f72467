/*
 * Exercises the settings screen, reached while logged in, row by row, and the two ways a session
 * ends. settingsRowsThenLogout switches on do-not-disturb, opens About and its privacy page, and
 * clears a file from the upload image cache. It then confirms the logout dialog and checks that
 * the local session, the disturb flag and the server token are all gone. rejectedSessionLogsOut
 * removes the token on the backend, so opening the My tab makes the app drop its session by
 * itself. Both tests end by waiting for row 1 of the My tab to show the login label.
 */
package com.calmevel.hyrz.my;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.HomeActivity;
import com.calmevel.hyrz.model.home.WebViewActivity;
import com.calmevel.hyrz.model.my.AboutOurActivity;
import com.calmevel.hyrz.model.my.SettingActivity;
import com.calmevel.hyrz.utils.PreferencesStore;
import com.calmevel.hyrz.utils.SDCardUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;

import standin.Backend;
import standin.Forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J34: settings rows (do-not-disturb, about and privacy, clear cache) and logging out. */
public class SettingTest extends AccountTestBase {

    @Test
    public void settingsRowsThenLogout() throws IOException {
        // The token is kept so the test can check after logout that the backend no longer knows
        // it.
        String token = logIn(Forum.USER_PHONE).access_token.token;
        SettingActivity settings = openSettings().get();

        // a spacer strip does nothing
        row(settings, R.id.setting_list, 0).performClick();
        // peek returns the next started intent without consuming it, so null means the row opened
        // no screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        // Rows are found by their title text rather than by position, and the switch inside the
        // row is clicked, not the row itself.
        row(settings, R.id.setting_list, string(settings, R.string.disturb)).findViewById(R.id.sw).performClick();
        awaitToast(string(settings, R.string.disturb_true));
        assertTrue(PreferencesStore.getInstance().getIsDisturb());

        row(settings, R.id.setting_list, string(settings, R.string.about)).performClick();
        AboutOurActivity about = follow(AboutOurActivity.class);
        assertTrue(text(about, R.id.tv_app_version).startsWith("版本 "));
        click(about, R.id.about_info);
        WebViewActivity web = follow(WebViewActivity.class);
        // The privacy entry loads the backend's /privacy path in the WebView.
        assertEquals(Backend.BASE_URL + "/privacy", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());

        // A file placed in the topic-upload image cache gives the clean action something to
        // delete, and createNewFile returning true shows it was not there before.
        File cached = new File(SDCardUtil.getUploadTopicImageCache(), "upload.jpg");
        assertTrue(cached.createNewFile());
        row(settings, R.id.setting_list, string(settings, R.string.clean_cache)).performClick();
        awaitToast(string(settings, R.string.clean_success));
        // The toast can come before the file is deleted, so the test polls for the file.
        await("cache cleared", () -> !cached.exists());

        row(settings, R.id.setting_list, string(settings, R.string.exit)).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("logout", settings::isFinishing);
        assertNull(PreferencesStore.getInstance().getSession());
        // Logout also resets do-not-disturb, which was switched on earlier in this test.
        assertFalse(PreferencesStore.getInstance().getIsDisturb());
        synchronized (Backend.forum()) {
            assertFalse(Backend.forum().tokens.containsKey(token));
        }
        // After logout the app opens HomeActivity, whose My tab should offer login again.
        HomeActivity home = follow(HomeActivity.class);
        click(home, R.id.my);
        await("My tab offers login", () -> row(home, R.id.fragment_my_rv, 1) != null
                && string(home, R.string.login).equals(text(row(home, R.id.fragment_my_rv, 1), R.id.fragment_my_name)));
    }

    @Test
    public void rejectedSessionLogsOut() {
        String token = logIn(Forum.USER_PHONE).access_token.token;
        synchronized (Backend.forum()) {
            // Removing the token on the backend while the app still stores it makes the next
            // request with that token fail.
            Backend.forum().tokens.remove(token);
        }
        HomeActivity home = openMyTab();
        // Opening the My tab sends a request with the revoked token, and the app answers the
        // refusal with this toast and a cleared session.
        awaitToast(string(home, R.string.user_logout));
        assertNull(PreferencesStore.getInstance().getSession());
        await("My tab offers login", () -> string(home, R.string.login).equals(text(row(home, R.id.fragment_my_rv, 1), R.id.fragment_my_name)));
    }
}
