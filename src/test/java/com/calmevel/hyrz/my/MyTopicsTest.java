/*
 * Opens the user's topic and reply lists from the My tab and checks them against Backend.forum().
 * Both rows open MyTopicAndReplyActivity; the toolbar title and the cell views tell the two apart.
 * The other tests change the forum after a list has loaded or before it opens: deleting topics and
 * then calling the swipe layout's refresh listener, deleting bob's replies before he logs in, and
 * deleting a reply before it is tapped.
 */
package com.calmevel.hyrz.my;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calmevel.hyrz.JobTestBase;
import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.HomeActivity;
import com.calmevel.hyrz.model.home.ReviewReplyActivity;
import com.calmevel.hyrz.model.my.MyTopicAndReplyActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Arrays;

import standin.Backend;
import standin.Forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J11: my topics and my replies. */
@Config(qualifiers = "w360dp-h800dp")
public class MyTopicsTest extends JobTestBase {

    @Test
    public void myTopicsAndMyRepliesRowsListTheUsersOwnPosts() {
        logIn(Forum.USER_PHONE);
        HomeActivity home = launch(HomeActivity.class, null);
        RecyclerView my = MyTabTest.openMyTab(home);

        assertTrue(MyTabTest.row(my, "我的话题").performClick());
        MyTopicAndReplyActivity topics = follow(MyTopicAndReplyActivity.class);
        assertEquals("我的话题", ((TextView) topics.findViewById(R.id.toolbar_title)).getText().toString());
        RecyclerView list = topics.findViewById(R.id.list);
        // Waits for two topic cells, then compares their titles in screen order.
        await("my topics", () -> ProfileTest.texts(list, R.id.topic_cell_title).size() == 2);
        assertEquals(Arrays.asList("A picture", "Welcome to the forum"), ProfileTest.texts(list, R.id.topic_cell_title));
        synchronized (Backend.forum()) {
            // The server must hold exactly as many topics by the logged-in user as the list shows.
            assertEquals(2, Backend.forum().topics.values().stream().filter(t -> t.userId.equals(Forum.USER_ID)).count());
        }

        assertTrue(MyTabTest.row(my, "我的回复").performClick());
        MyTopicAndReplyActivity replies = follow(MyTopicAndReplyActivity.class);
        RecyclerView rlist = replies.findViewById(R.id.list);
        // Reply cells show the reply content and the title of their topic; the wait is on content,
        // the comparison on titles.
        await("my replies", () -> ProfileTest.texts(rlist, R.id.profile_reply_content).size() == 2);
        assertEquals(Arrays.asList("Board rules", "Welcome to the forum"), ProfileTest.texts(rlist, R.id.profile_reply_title));
    }

    @Test
    public void pullingToRefreshAfterTheTopicsAreGoneEmptiesTheList() throws Exception {
        logIn(Forum.USER_PHONE);
        HomeActivity home = launch(HomeActivity.class, null);
        assertTrue(MyTabTest.row(MyTabTest.openMyTab(home), "我的话题").performClick());
        MyTopicAndReplyActivity topics = follow(MyTopicAndReplyActivity.class);
        RecyclerView list = topics.findViewById(R.id.list);
        await("my topics", () -> ProfileTest.texts(list, R.id.topic_cell_title).size() == 2);
        synchronized (Backend.forum()) {
            // The user's topics are flagged deleted, not removed from the map, so the next load
            // must leave them out.
            Backend.forum().topics.values().stream().filter(t -> t.userId.equals(Forum.USER_ID)).forEach(t -> t.deleted = true);
        }
        // the pull-down gesture ends by calling the layout's refresh listener
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // mListener is private in SwipeRefreshLayout, so it is read by reflection and called
        // directly; the lookup depends on that field name.
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(topics.findViewById(R.id.swip_refresh))).onRefresh();
        await("empty cue", () -> topics.findViewById(R.id.cue).getVisibility() == View.VISIBLE);
        // Both the cue and the cleared rows are awaited, since the refresh must drop the rows
        // loaded before.
        await("old rows gone", () -> ProfileTest.texts(list, R.id.topic_cell_title).isEmpty());
    }

    @Test
    public void aUserWithoutRepliesSeesTheEmptyCue() {
        synchronized (Backend.forum()) {
            // Bob's replies are deleted before he logs in, so the very first load is empty.
            Backend.forum().replies.values().stream().filter(r -> r.userId.equals(Forum.BOB_ID)).forEach(r -> r.deleted = true);
        }
        logIn(Forum.BOB_PHONE);
        HomeActivity home = launch(HomeActivity.class, null);
        assertTrue(MyTabTest.row(MyTabTest.openMyTab(home), "我的回复").performClick());
        MyTopicAndReplyActivity replies = follow(MyTopicAndReplyActivity.class);
        await("empty cue", () -> replies.findViewById(R.id.cue).getVisibility() == View.VISIBLE);
        // The adapter still holds one item when there are no replies, so the count minus one must
        // be zero.
        assertEquals(0, ((RecyclerView) replies.findViewById(R.id.list)).getAdapter().getItemCount() - 1);
    }

    /** A reply deleted after the list loaded: opening it says so and closes the thread. */
    @Test
    public void aReplyDeletedMeanwhileSaysSoWhenOpened() {
        logIn(Forum.USER_PHONE);
        HomeActivity home = launch(HomeActivity.class, null);
        assertTrue(MyTabTest.row(MyTabTest.openMyTab(home), "我的回复").performClick());
        RecyclerView list = follow(MyTopicAndReplyActivity.class).findViewById(R.id.list);
        await("my replies", () -> ProfileTest.texts(list, R.id.profile_reply_content).contains("Got it."));
        synchronized (Backend.forum()) {
            Backend.forum().replies.values().stream().filter(r -> r.body.equals("Got it.")).forEach(r -> r.deleted = true);
        }
        // Clicks each visible row whose content is Got it.; the row is still shown because the
        // list was not reloaded after the deletion.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView content = list.getChildAt(i).findViewById(R.id.profile_reply_content);
            if (content != null && content.getText().toString().equals("Got it.")) {
                list.getChildAt(i).performClick();
            }
        }
        ReviewReplyActivity thread = follow(ReviewReplyActivity.class);
        await("thread closed", thread::isFinishing);
        // The thread screen closes itself and the latest toast is the reply_already_delete string.
        assertEquals(thread.getString(R.string.reply_already_delete), toast());
    }
}
