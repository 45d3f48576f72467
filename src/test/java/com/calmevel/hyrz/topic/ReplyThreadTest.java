/*
 * Covers the thread screen that a child reply opens: its parent and child rows, a tap on a mention
 * inside a child reply, and a reply to the floor with a mention picked in AtChooseActivity. It
 * also covers answering the only remaining floor after another was deleted, and how the delete key
 * treats a mention in both the topic's box and the thread's box. The tap helper turns a character
 * offset into screen coordinates using the TextView's layout. Stored replies are checked through
 * the TopicTestBase helpers, which read the forum model under its lock.
 */
package com.calmevel.hyrz.topic;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.model.home.ReviewReplyActivity;
import com.calmevel.hyrz.model.home.ReviewSubRepliesViewHolder;
import com.calmevel.hyrz.model.home.TopicDetailActivity;
import com.calmevel.hyrz.model.my.MyProfileActivity;

import org.junit.Test;

import standin.Forum;

import static org.junit.Assert.*;

/** J14: a reply's thread, a mention in it, and a reply to the reply. */
public class ReplyThreadTest extends TopicTestBase {

    @Test
    public void readThreadAndReplyToReply() {
        logIn(Forum.BOB_PHONE);
        TopicDetailActivity detail = openFromHome("Welcome to the forum");
        RecyclerView rv = replies(detail);
        RecyclerView list = openThread(rv);
        // The list's context is the thread activity, so no further follow is needed.
        ReviewReplyActivity thread = (ReviewReplyActivity) list.getContext();
        assertTrue(shows(list.findViewHolderForAdapterPosition(0).itemView, "Welcome aboard!"));

        // the mention in a reply opens that user's profile
        TextView text = ((ReviewSubRepliesViewHolder) list.findViewHolderForAdapterPosition(1)).content;
        // The stored @[id:admin] markup is shown as plain "@admin".
        assertEquals("Thanks @admin", text.getText().toString());
        // indexOf + 2 lands on the "d" of "@admin", well inside the mention rather than at its
        // edge.
        tap(text, text.getText().toString().indexOf("@admin") + 2);
        assertEquals("admin", follow(MyProfileActivity.class).getIntent().getStringExtra("intent_userName"));

        EditText box = thread.findViewById(R.id.review_reply_edit);
        // A lone "@" opens the chooser; the thread box sends tag 1, while the topic's box sends 3
        // in ReplyTopicTest.
        box.setText("@");
        // the chooser starts with the topic's repliers: admin, bob, alice
        chooseUser(1, null, "admin");
        // The chosen name is inserted followed by a space.
        await("mention added", () -> box.getText().toString().equals("@admin "));
        box.append("see you there");
        click(thread, R.id.review_reply_send);
        // Sending finishes the thread screen, and the stored reply is read only after that.
        await("thread closed", thread::isFinishing);
        Forum.Reply answer = newestReply();
        assertEquals(reply("Welcome aboard!").id, answer.parentId);
        assertEquals(Forum.BOB_ID, answer.userId);
        // The box text "@admin see you there" is stored with a leading space and the mention as
        // @[id:admin].
        assertEquals(" @[" + Forum.ADMIN_ID + ":admin] see you there", answer.body);
        // the floor under the topic shows the new child reply
        await("child shown", () -> shows(row(rv, 3), "see you there"));
    }

    @Test
    public void answerLastFloorAfterDeletedFloor() {
        // floor 1 is gone before the topic opens, so floor 2 is the first and last card
        server(() -> reply("Welcome aboard!").deleted = true);
        logIn(Forum.USER_PHONE);
        TopicDetailActivity detail = openFromHome("Welcome to the forum");
        RecyclerView rv = replies(detail);
        // 3 leading rows + 1 floor + 1 trailing row = 5.
        assertEquals(3 + 1 + 1, rv.getAdapter().getItemCount());
        // The popup's reply entry opens the thread screen for floor 2 directly.
        ReplyPopupTest.popup(rv, 3).findViewById(R.id.popupwindow_reply).performClick();
        ReviewReplyActivity thread = follow(ReviewReplyActivity.class);
        ((EditText) thread.findViewById(R.id.review_reply_edit)).setText("Hello bob");
        click(thread, R.id.review_reply_send);
        await("thread closed", thread::isFinishing);
        // The answer's parent is "Hi all", floor 2.
        assertEquals(reply("Hi all").id, newestReply().parentId);
        await("answer under floor 2", () -> shows(row(rv, 3), "Hello bob"));
        // Row 2 sits above the floors and must not pick up the answer.
        assertFalse(shows(row(rv, 2), "Hello bob"));
    }

    /** J13, J14: delete after a mention and more words takes one character, not the words. */
    @Test
    public void deleteAfterWordsFollowingAMentionKeepsThem() {
        logIn(Forum.BOB_PHONE);
        TopicDetailActivity detail = openFromHome("Welcome to the forum");
        EditText topicBox = detail.findViewById(R.id.publish_reply);
        RecyclerView list = openThread(replies(detail));
        EditText threadBox = ((ReviewReplyActivity) list.getContext()).findViewById(R.id.review_reply_edit);
        // Both boxes are held to the same two delete cases.
        for (EditText box : new EditText[]{topicBox, threadBox}) {
            box.setText("hi @admin ");
            box.setSelection(box.length());
            // With the cursor at the end, right after a mention and its space, one delete removes
            // the whole "@admin ", which leaves "hi ".
            box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            assertEquals("hi ", box.getText().toString());
            box.setText("hi @admin see you ");
            box.setSelection(box.length());
            // Once words follow the mention, one delete takes only the final space.
            box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            assertEquals("hi @admin see you", box.getText().toString());
        }
    }

    /** A finger down and up on this character of the text. */
    private static void tap(TextView view, int offset) {
        // x is the character's leading edge from getPrimaryHorizontal plus the total left padding;
        // y is the middle of its line plus the total top padding, both in the view's own
        // coordinates.
        Layout layout = view.getLayout();
        int line = layout.getLineForOffset(offset);
        float x = view.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset);
        float y = view.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up share a downTime, with the up 50 ms later: a short tap, not a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
