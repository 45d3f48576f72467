/*
 * Checks the profile screen for the own user and for others, and offers helpers used across the
 * package: texts gathers one text view from each visible row, header waits until the first row
 * holds a name, and text reads one view. The own profile shows an edit button and switches between
 * topics and replies. Another user's profile offers a private-message button that starts a chat, a
 * profile opened by name shows it or toasts for an unknown name, and scrolling to the end loads a
 * second page of topics.
 */
package com.calmevel.hyrz.my;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calmevel.hyrz.JobTestBase;
import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.HomeActivity;
import com.calmevel.hyrz.model.message.PrivateLetterActivity;
import com.calmevel.hyrz.model.my.MyProfileActivity;
import com.calmevel.hyrz.utils.AvatarClickUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Backend;
import standin.Forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J10: a user's profile. */
@Config(qualifiers = "w360dp-h800dp")
public class ProfileTest extends JobTestBase {

    /** The texts of the views with this id in the on-screen rows. */
    static List<String> texts(RecyclerView rv, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Rows without the view are skipped, so the result can be shorter than the child
            // count.
            TextView t = rv.getChildAt(i).findViewById(id);
            if (t != null) {
                out.add(t.getText().toString());
            }
        }
        return out;
    }

    static View header(MyProfileActivity profile) {
        RecyclerView rv = profile.findViewById(R.id.my_profile_rv);
        // A non-empty name is awaited, not just the view, so the header has been filled with the
        // user and not only laid out.
        await("profile header", () -> rv.getChildCount() > 0 && rv.getChildAt(0).findViewById(R.id.profile_name) != null
                && ((TextView) rv.getChildAt(0).findViewById(R.id.profile_name)).length() > 0);
        return rv.getChildAt(0);
    }

    static String text(View parent, int id) {
        // Fails with ClassCastException if the view is not a TextView and NullPointerException if
        // it is absent.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void ownProfileFromTheMyTabShowsHeaderTopicsAndReplies() {
        logIn(Forum.USER_PHONE);
        HomeActivity home = launch(HomeActivity.class, null);
        RecyclerView my = MyTabTest.openMyTab(home);
        assertTrue(MyTabTest.row(my, "alice").performClick());
        MyProfileActivity profile = follow(MyProfileActivity.class);

        View header = header(profile);
        assertEquals("Hello, I am alice", text(header, R.id.profile_tag));
        // The own profile offers 编辑 here, while another user's shows 私信 in the same button.
        assertEquals("编辑", text(header, R.id.profile_edit_btn));
        RecyclerView rv = profile.findViewById(R.id.my_profile_rv);
        await("topics", () -> texts(rv, R.id.topic_cell_title).size() == 2);
        assertEquals(Arrays.asList("A picture", "Welcome to the forum"), texts(rv, R.id.topic_cell_title));

        // The header's reply tab swaps the listed topics for replies, so the topic titles must
        // disappear.
        assertTrue(header.findViewById(R.id.profile_reply).performClick());
        await("replies", () -> texts(rv, R.id.profile_reply_content).size() == 2);
        assertEquals(Arrays.asList("Board rules", "Welcome to the forum"), texts(rv, R.id.profile_reply_title));
        assertTrue(texts(rv, R.id.topic_cell_title).isEmpty());
        synchronized (Backend.forum()) {
            long mine = Backend.forum().replies.values().stream().filter(r -> r.userId.equals(Forum.USER_ID)).count();
            // Every reply the user has on the server fits on screen here, so the cell count equals
            // the server count.
            assertEquals(mine, texts(rv, R.id.profile_reply_content).size());
        }
    }

    @Test
    public void anotherUsersProfileByAvatarOrMentionOpensAChat() {
        logIn(Forum.USER_PHONE);
        HomeActivity home = launch(HomeActivity.class, null);
        AvatarClickUtils.clickToMyProfile(home, Forum.BOB_ID);
        MyProfileActivity profile = follow(MyProfileActivity.class);
        View header = header(profile);
        assertEquals("bob", text(header, R.id.profile_name));
        assertEquals("私信", text(header, R.id.profile_edit_btn));
        assertTrue(header.findViewById(R.id.profile_edit_btn).performClick());
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        // The channel is D followed by bob's id, so an id of X gives DX.
        assertEquals("D" + Forum.BOB_ID, chat.getStringExtra("intent_pl_channel"));
        assertEquals("bob", chat.getStringExtra("intent_pl_username"));
        follow(PrivateLetterActivity.class);

        // a mention opens the profile by name; an unknown name gets a toast
        MyProfileActivity byName = launch(MyProfileActivity.class,
                new Intent(home, MyProfileActivity.class).putExtra("intent_userName", "admin"));
        assertEquals("admin", text(header(byName), R.id.profile_name));
        launch(MyProfileActivity.class, new Intent(home, MyProfileActivity.class).putExtra("intent_userName", "nobody"));
        // A name with no user opens the screen but only shows this toast.
        await("toast", () -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        synchronized (Backend.forum()) {
            Forum f = Backend.forum();
            // All twelve topics go into the first board the map yields.
            String board = f.boards.keySet().iterator().next();
            for (int i = 1; i <= 12; i++) {
                Forum.Topic t = new Forum.Topic();
                t.id = "page" + i;
                // Topic i is an hour old plus i seconds, so Topic 12 is the newest of them.
                t.ms = System.currentTimeMillis() - 3600 * 1000L + i * 1000L;
                t.boardId = board;
                t.userId = Forum.BOB_ID;
                t.title = "Topic " + i;
                t.body = "";
                f.topics.put(t.id, t);
            }
        }
        logIn(Forum.USER_PHONE);
        HomeActivity home = launch(HomeActivity.class, null);
        AvatarClickUtils.clickToMyProfile(home, Forum.BOB_ID);
        MyProfileActivity profile = follow(MyProfileActivity.class);
        header(profile);
        RecyclerView rv = profile.findViewById(R.id.my_profile_rv);
        // The counts read as one leading item, two per topic and one trailing item: ten topics
        // give 22, and all thirteen of bob's give 28.
        await("first page", () -> rv.getAdapter().getItemCount() == 1 + 2 * 10 + 1);
        // a swipe up: the list moves down, flings and comes to rest at the end
        rv.scrollBy(0, 1);
        // fling returns true only when the list accepts the velocity and starts moving.
        assertTrue(rv.fling(0, 20000));
        await("second page", () -> rv.getAdapter().getItemCount() == 1 + 2 * 13 + 1);
        // The item just before the trailing one brings the oldest topic on screen, which must be
        // Weekend plans, not one of the twelve seeded.
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 2);
        await("last topic", () -> texts(rv, R.id.topic_cell_title).contains("Weekend plans"));
    }
}
