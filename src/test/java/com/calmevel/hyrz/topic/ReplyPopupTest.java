/*
 * Checks the popup that a reply row opens: copying to the clipboard, reporting for a listed reason
 * or for typed text, and deleting. These run both on the topic screen's floors and on child
 * replies in a thread screen. Each test logs in as a seeded user first, because the delete entry
 * is shown or hidden according to who owns the reply and whether that user is banned.
 * ReplyThreadTest reuses popup to reach a floor's reply entry.
 */
package com.calmevel.hyrz.topic;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.model.home.OtherReportActivity;
import com.calmevel.hyrz.model.home.TopicDetailActivity;
import com.calmevel.hyrz.model.viewholder.PublishDetailRepliesViewHolder;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.Backend;
import standin.Forum;

import static org.junit.Assert.*;

/** J15: a reply's popup: copy, report, delete, on the topic screen and in a reply's thread. */
public class ReplyPopupTest extends TopicTestBase {

    /**
     * Binds the row first by calling row, so that findViewHolderForAdapterPosition is non-null,
     * then clicks the floor's main area and returns the latest dialog Robolectric recorded.
     */
    static Dialog popup(RecyclerView rv, int position) {
        row(rv, position);
        assertTrue(((PublishDetailRepliesViewHolder) rv.findViewHolderForAdapterPosition(position)).mainFloor.performClick());
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        return popup;
    }

    @Test
    public void copyReportAndDeleteOwnReply() {
        logIn(Forum.BOB_PHONE);
        TopicDetailActivity detail = openFromHome("Welcome to the forum");
        RecyclerView rv = replies(detail);
        // Row 4 is bob's own floor, the one after the first floor at row 3.
        Forum.Reply hi = reply("Hi all");
        assertTrue(shows(row(rv, 4), "Hi all"));

        popup(rv, 4).findViewById(R.id.popupwindow_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the reply's own text reaches the clipboard.
        assertEquals("Hi all", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        toasted(R.string.copy_success);

        // someone else's floor: no delete for a member
        Dialog other = popup(rv, 3);
        // Row 3 holds "Welcome aboard!", which bob did not write, so a member gets no delete
        // entry.
        assertEquals(View.GONE, other.findViewById(R.id.popupwindow_delete).getVisibility());
        other.findViewById(R.id.popupwindow_report).performClick();
        // Index 1 of the reason list is stored as "ad"; lastReport(1) waits until this is the only
        // report.
        chooseReason(1);
        Forum.Report r = lastReport(1);
        assertEquals("Reply", r.type);
        assertEquals(reply("Welcome aboard!").id, r.targetId);
        assertEquals("ad", r.reason);
        toasted(R.string.repost_success);

        // the own floor offers delete
        Dialog own = popup(rv, 4);
        assertEquals(View.VISIBLE, own.findViewById(R.id.popupwindow_delete).getVisibility());
        own.findViewById(R.id.popupwindow_delete).performClick();
        toasted(R.string.delete_success);
        // The deleted flag is read through server(), under the forum lock, and the row then no
        // longer shows the text.
        assertTrue(server(() -> hi.deleted));
        assertFalse(shows(row(rv, 4), "Hi all"));
    }

    @Test
    public void deleteOwnChildReplyInThread() {
        logIn(Forum.USER_PHONE);
        TopicDetailActivity detail = openFromHome("Welcome to the forum");
        RecyclerView rv = replies(detail);
        // openThread taps the first child reply under floor 1, which alice may delete as its
        // owner.
        RecyclerView list = openThread(rv);
        // Position 0 of the thread list is the parent floor and position 1 is the child reply.
        assertTrue(list.findViewHolderForAdapterPosition(1).itemView.performClick());
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, popup.findViewById(R.id.popupwindow_delete).getVisibility());
        popup.findViewById(R.id.popupwindow_delete).performClick();
        toasted(R.string.delete_success);
        assertTrue(server(() -> reply("Thanks @[" + Forum.ADMIN_ID + ":admin]").deleted));
        // The thread list falls from the 3 rows openThread waited for to 2.
        assertEquals(1 + 1, list.getAdapter().getItemCount());
    }

    @Test
    public void reportChildReplyInThreadForOtherReason() {
        logIn(Forum.BOB_PHONE);
        RecyclerView list = openThread(replies(openFromHome("Welcome to the forum")));
        assertTrue(list.findViewHolderForAdapterPosition(1).itemView.performClick());
        ShadowDialog.getLatestDialog().findViewById(R.id.popupwindow_report).performClick();
        // "other" asks for the text first
        chooseReason(3);
        OtherReportActivity other = follow(OtherReportActivity.class);
        ((EditText) other.findViewById(R.id.publish_report)).setText("Spam links");
        menu(other, R.id.action_commit);
        Forum.Report r = lastReport(1);
        assertEquals("Reply", r.type);
        assertEquals(reply("Thanks @[" + Forum.ADMIN_ID + ":admin]").id, r.targetId);
        assertEquals("other", r.reason);
        // The typed words go into textReason, while reason keeps the fixed key.
        assertEquals("Spam links", r.textReason);
    }

    /** Without the right to delete them, one's own replies still open the popup, without delete. */
    @Test
    public void ownRepliesOfABannedUserOpenThePopupWithoutDelete() {
        // bannedUntil is in epoch seconds and is set an hour ahead, so the ban is in force for the
        // whole test.
        server(() -> Backend.forum().users.get(Forum.USER_ID).bannedUntil = System.currentTimeMillis() / 1000 + 3600);
        logIn(Forum.USER_PHONE);
        // Row 3 of "Board rules" is alice's own floor; the ban hides delete, but the popup still
        // opens.
        Dialog floor = popup(replies(openFromHome("Board rules")), 3);
        assertEquals(View.GONE, floor.findViewById(R.id.popupwindow_delete).getVisibility());
        floor.dismiss();
        RecyclerView list = openThread(replies(openFromHome("Welcome to the forum")));
        assertTrue(list.findViewHolderForAdapterPosition(1).itemView.performClick());
        Dialog child = ShadowDialog.getLatestDialog();
        assertTrue(child.isShowing());
        assertEquals(View.GONE, child.findViewById(R.id.popupwindow_delete).getVisibility());
    }
}
