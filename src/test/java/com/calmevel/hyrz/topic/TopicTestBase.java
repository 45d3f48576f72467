package com.calmevel.hyrz.topic;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calmevel.hyrz.JobTestBase;
import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.HomeActivity;
import com.calmevel.hyrz.model.home.AtChooseActivity;
import com.calmevel.hyrz.model.home.ReviewReplyActivity;
import com.calmevel.hyrz.model.home.TopicDetailActivity;
import com.calmevel.hyrz.model.home.TopicDetailAdapter;
import com.calmevel.hyrz.model.viewholder.PublishDetailRepliesViewHolder;
import com.calmevel.hyrz.model.viewholder.cards.SearchUserCard;
import com.calmevel.hyrz.model.viewholder.cards.TopicCard;
import com.calmevel.hyrz.views.MoreWebView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.function.Predicate;
import java.util.function.Supplier;

import standin.Backend;
import standin.Forum;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The path every topic job starts with: the home tab's hot list, then a tap on a topic. */
abstract class TopicTestBase extends JobTestBase {

    /** Waits for the toast with this text. */
    static void toasted(int text) {
        await("toast", () -> RuntimeEnvironment.getApplication().getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Reads the server's state under its lock. */
    static <T> T server(Supplier<T> read) {
        synchronized (Backend.forum()) {
            return read.get();
        }
    }

    static Forum.Topic topic(String title) {
        synchronized (Backend.forum()) {
            return Backend.forum().topics.values().stream().filter(t -> t.title.equals(title)).findFirst().get();
        }
    }

    /** The home screen the last openFromHome started from. */
    HomeActivity home;

    /** Opens the topic from the home screen's hot list and waits for its replies. */
    TopicDetailActivity openFromHome(String title) {
        home = launch(HomeActivity.class, null);
        RecyclerView list = home.findViewById(R.id.rv_recommend);
        await("hot topics", () -> list.getAdapter().getItemCount() > 8);
        tapRow(list, row -> row.getTag(R.id.icc_rv_click_id) instanceof TopicCard
                && ((TopicCard) row.getTag(R.id.icc_rv_click_id)).topic.title.equals(title));
        TopicDetailActivity detail = follow(TopicDetailActivity.class);
        // the replies come after the topic
        await("topic loaded", () -> ((TopicDetailAdapter) replies(detail).getAdapter()).hasMore != null);
        return detail;
    }

    /** Taps the first row that matches, scrolling down to it. */
    static void tapRow(RecyclerView rv, Predicate<View> match) {
        for (int p = 0; p < rv.getAdapter().getItemCount(); p++) {
            if (match.test(row(rv, p))) {
                assertTrue(row(rv, p).performClick());
                return;
            }
        }
        throw new AssertionError("no such row");
    }

    static Forum.Reply reply(String body) {
        synchronized (Backend.forum()) {
            return Backend.forum().replies.values().stream().filter(r -> body.equals(r.body)).findFirst().get();
        }
    }

    static Forum.Reply newestReply() {
        synchronized (Backend.forum()) {
            return Backend.forum().replies.values().stream().reduce((a, b) -> b).get();
        }
    }

    /** Taps the first child reply under the first floor; returns the thread's list once loaded. */
    static RecyclerView openThread(RecyclerView rv) {
        row(rv, 3);
        assertTrue(((PublishDetailRepliesViewHolder) rv.findViewHolderForAdapterPosition(3)).replyContainer.getChildAt(0).performClick());
        RecyclerView list = follow(ReviewReplyActivity.class).findViewById(R.id.fragment_review_reply_rv);
        await("thread", () -> list.getAdapter().getItemCount() == 3 && list.findViewHolderForAdapterPosition(1) != null);
        return list;
    }

    /** In the chooser a typed "@" opened: searches (unless null) and picks the one or first user listed. */
    static void chooseUser(int tag, String search, String name) {
        AtChooseActivity chooser = follow(AtChooseActivity.class);
        assertEquals(tag, chooser.getIntent().getIntExtra("intent_at_tag", 0));
        RecyclerView users = chooser.findViewById(R.id.search_list);
        await("repliers", () -> users.getAdapter().getItemCount() > 1);
        if (search != null) {
            ((EditText) chooser.findViewById(R.id.at_choose_edit)).setText(search);
            await(search + " found", () -> users.getAdapter().getItemCount() == 2);
        }
        View first = row(users, 0);
        assertEquals(name, ((SearchUserCard) first.getTag(R.id.icc_rv_click_id)).user.username);
        first.performClick();
        assertTrue(chooser.isFinishing());
    }

    static RecyclerView replies(TopicDetailActivity detail) {
        return detail.findViewById(R.id.topic_detail_rv);
    }

    /** The row at this adapter position, scrolled into view. */
    static View row(RecyclerView rv, int position) {
        return holder(rv, position).itemView;
    }

    /**
     * Robolectric's WebView has no engine: it never lays the page out, so the test reports the
     * rendered page's size the way MoreWebView does when a real engine has drawn it.
     */
    static MoreWebView pageRendered(TopicDetailActivity detail) throws Exception {
        MoreWebView web = (MoreWebView) row(replies(detail), 1);
        Field f = MoreWebView.class.getDeclaredField("listener");
        f.setAccessible(true);
        ((MoreWebView.OnLayoutListener) f.get(web)).onLayoutListener(web, 600, 1080);
        await("placeholder gone", () -> detail.findViewById(R.id.placeholader).getVisibility() == View.GONE);
        return web;
    }

    /** Taps a toolbar menu item, which must be visible. */
    static void menu(Activity activity, int id) {
        assertTrue("menu item hidden", menuShown(activity, id));
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0));
    }

    static boolean menuShown(Activity activity, int id) {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
        return item != null && item.isVisible();
    }

    /** Picks the reason at this index in the report dialog and confirms. */
    static void chooseReason(int reason) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, reason, reason);
        confirm();
    }

    /** Yes in the latest dialog, which hands the click on through the main looper. */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Forum.Report lastReport(int count) {
        await("report stored", () -> {
            synchronized (Backend.forum()) {
                return Backend.forum().reports.size() == count;
            }
        });
        synchronized (Backend.forum()) {
            return Backend.forum().reports.get(count - 1);
        }
    }

    /** Whether some TextView under the view shows this text. */
    static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString().contains(text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
