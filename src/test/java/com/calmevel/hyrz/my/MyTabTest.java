/*
 * Tests the My tab of the home screen and supplies the helpers the other tests in this package
 * reuse. openMyTab switches to the tab and waits for its list, rows lists the visible titles, and
 * row finds one child by title. Each row's text is taken from the header's name view or, failing
 * that, from the item title view. The tests cover the logged-in and logged-out row sets, the
 * screens the rows start, refreshing the stored user when the tab is shown again, and a home
 * screen closed before its requests answer.
 */
package com.calmevel.hyrz.my;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calmevel.hyrz.JobTestBase;
import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.HomeActivity;
import com.calmevel.hyrz.model.my.LoginHomeActivity;
import com.calmevel.hyrz.model.my.MyProfileActivity;
import com.calmevel.hyrz.utils.PreferencesStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Backend;
import standin.Forum;
import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J35: the My tab. */
@Config(qualifiers = "w360dp-h800dp")
public class MyTabTest extends JobTestBase {

    /** Taps the My tab of the home screen and waits until its rows are built. */
    static RecyclerView openMyTab(HomeActivity home) {
        click(home, R.id.my);
        // The view is looked up again on every poll because the tab's list may not exist yet; more
        // than two children means the header and at least two rows are laid out.
        await("my tab rows", () -> home.findViewById(R.id.fragment_my_rv) != null
                && ((RecyclerView) home.findViewById(R.id.fragment_my_rv)).getChildCount() > 2);
        return home.findViewById(R.id.fragment_my_rv);
    }

    /** The header name followed by the titles of the rows on screen. */
    static List<String> rows(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            // The header carries fragment_my_name and ordinary rows carry my_item_title; children
            // with neither are skipped.
            TextView t = child.findViewById(R.id.fragment_my_name);
            if (t == null) {
                t = child.findViewById(R.id.my_item_title);
            }
            if (t != null) {
                out.add(t.getText().toString());
            }
        }
        // Only attached children are read, so rows scrolled off screen are missing from the
        // result.
        return out;
    }

    /** The on-screen row whose title (or header name) is the given text. */
    static View row(RecyclerView rv, String title) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            TextView t = child.findViewById(R.id.fragment_my_name);
            if (t == null) {
                t = child.findViewById(R.id.my_item_title);
            }
            // contentEquals compares with the CharSequence directly; the first match on screen
            // wins.
            if (t != null && title.contentEquals(t.getText())) {
                return child;
            }
        }
        // The failure message lists the visible titles so a missing row can be told apart from an
        // unloaded list.
        throw new AssertionError("no row " + title + " in " + rows(rv));
    }

    @Test
    public void myTabShowsTheUserAndItsRowsAndOpensTheOwnProfile() {
        logIn(Forum.USER_PHONE);
        Backend.setInvitationEnabled(true);
        HomeActivity home = launch(HomeActivity.class, null);
        RecyclerView rv = openMyTab(home);
        // The code row only appears once invitations are enabled and the answer has arrived, so it
        // is awaited before the full list is compared.
        await("invitation row", () -> rows(rv).contains("邀请码"));

        assertEquals(Arrays.asList("alice", "我的话题", "我的回复", "我的收藏", "草稿箱", "邀请码", "设置"), rows(rv));
        TextView op = row(rv, "alice").findViewById(R.id.fragment_my_op);
        assertEquals("查看个人主页", op.getText().toString());
        synchronized (Backend.forum()) {
            assertEquals(Backend.forum().users.get(Forum.USER_ID).username,
                    PreferencesStore.getInstance().getUserInfo().username);
        }

        // Each pair is a row title and the class name the started intent must end with under a .my
        // package; getNextStartedActivity consumes each intent, so every pass sees the start from
        // its own click.
        String[][] screens = {{"我的收藏", "FavTopicActivity"}, {"草稿箱", "DraftsActivity"}, {"设置", "SettingActivity"}};
        for (String[] s : screens) {
            assertTrue(row(rv, s[0]).performClick());
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertTrue(next.getComponent().getClassName().endsWith(".my." + s[1]));
        }
        assertTrue(row(rv, "alice").performClick());
        MyProfileActivity profile = follow(MyProfileActivity.class);
        RecyclerView list = profile.findViewById(R.id.my_profile_rv);
        await("profile header", () -> list.getChildCount() > 0
                && list.getChildAt(0).findViewById(R.id.profile_name) != null);
        assertEquals("alice", ((TextView) list.getChildAt(0).findViewById(R.id.profile_name)).getText().toString());
    }

    @Test
    public void loggedOutShowsTheLoginPromptWithoutInvitationsNoCodeRowAndShowingAgainRefreshes() {
        HomeActivity home = launch(HomeActivity.class, null);
        RecyclerView rv = openMyTab(home);
        // Logged out, only the login header and the settings row are shown.
        assertEquals(Arrays.asList("登录", "设置"), rows(rv));
        assertEquals("登录后参与讨论", ((TextView) row(rv, "登录").findViewById(R.id.fragment_my_op)).getText().toString());
        assertTrue(row(rv, "登录").performClick());
        follow(LoginHomeActivity.class);
        // The first home screen is closed before logging in as bob, so a fresh one reads the new
        // session.
        home.finish();

        logIn(Forum.BOB_PHONE);
        HomeActivity again = launch(HomeActivity.class, null);
        RecyclerView rows = openMyTab(again);
        // bob's list has no invitation row because this test never enables invitations.
        assertEquals(Arrays.asList("bob", "我的话题", "我的回复", "我的收藏", "草稿箱", "设置"), rows(rows));

        // showing the tab again refreshes the stored user from the server
        synchronized (Backend.forum()) {
            // The rename happens on the server only; switching to the home tab and back must fetch
            // it and store it through PreferencesStore.
            Backend.forum().users.get(Forum.BOB_ID).username = "bobby";
        }
        click(again, R.id.home);
        click(again, R.id.my);
        await("renamed header", () -> rows(rows).contains("bobby"));
        assertEquals("bobby", PreferencesStore.getInstance().getUserInfo().username);
    }

    @Test
    public void repliesThatComeAfterTheHomeScreenIsClosedAreDropped() {
        logIn(Forum.USER_PHONE);
        Backend.setInvitationEnabled(true);
        // Built through a controller rather than launch so the test can pause, stop and destroy it
        // itself.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        RecyclerView rv = openMyTab(home.get());
        await("invitation row", () -> rows(rv).contains("邀请码"));
        // the code row and showing the tab again send requests; the screen closes before the replies
        assertTrue(row(rv, "邀请码").performClick());
        click(home.get(), R.id.home);
        click(home.get(), R.id.my);
        // Host.settle runs after the screen is gone, so replies that arrive then must start no
        // activity and the queue stays empty.
        home.pause().stop().destroy();
        Host.settle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
