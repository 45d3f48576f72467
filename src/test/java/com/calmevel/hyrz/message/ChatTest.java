/*
 * Runs private chats end to end against Backend and Forum: text letters sent and answered live, a
 * chat opened from a profile, failed sends retried from their failure mark, events after a chat is
 * reopened, and paging older letters by dragging past the end. The newest letter sits at row 1,
 * and in the short chats the one before it is at row 3. Tests that must order server replies hold
 * the lock of Backend.forum(), so requests the app makes meanwhile are answered only after the
 * block ends. Forum state is always read or changed under that same lock.
 */
package com.calmevel.hyrz.message;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.model.message.ChatFragment;
import com.calmevel.hyrz.model.message.MessageFragment;
import com.calmevel.hyrz.model.message.NotificationItemViewHolder;
import com.calmevel.hyrz.model.message.PrivateLetterActivity;
import com.calmevel.hyrz.model.message.PrivateLetterEvent;
import com.calmevel.hyrz.model.message.PrivateLetterFragment;
import com.calmevel.hyrz.model.my.MyProfileActivity;
import com.calmevel.hyrz.model.viewholder.MyProfileHeadViewHolder;
import com.calmevel.hyrz.model.viewholder.PrivateLetterMeViewHolder;
import com.calmevel.hyrz.model.viewholder.PrivateLetterReceiverViewHolder;
import com.calmevel.hyrz.network.koalahttp.KoalaGson;
import com.calmevel.hyrz.network.response.model.ConversationMessage;
import com.calmevel.hyrz.persistence.MessageDatabase;
import com.calmevel.hyrz.utils.eventbus.EventBus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.Backend;
import standin.Forum;
import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ChatTest extends LettersTestBase {

    /**
     * Reads a row's text whichever side wrote it; any other holder type fails the cast.
     */
    static String text(PrivateLetterFragment letters, int position) {
        Object h = row(letters.rv, position);
        return (h instanceof PrivateLetterMeViewHolder ? ((PrivateLetterMeViewHolder) h).text
                : ((PrivateLetterReceiverViewHolder) h).text).getText().toString();
    }

    /** The user scrolls up to the oldest letter shown and drags once more. */
    static void dragToTheEnd(RecyclerView rv) {
        // Scrolling to the last position first puts the oldest shown letter on screen, so the drag
        // starts at the end of the list.
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        ShadowLooper.idleMainLooper();
        long t = SystemClock.uptimeMillis();
        // A down at y 100, moves at 150, 200, 250 and 300, and an up at 300 make one 200-pixel
        // drag over a second of event time.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 150; y <= 300; y += 50) {
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 300, 0));
    }

    @Test
    public void lettersGoBothWaysLive() throws Exception {
        startHome(Forum.USER_PHONE);
        ChatFragment chats = openChatList();
        await("the conversation with admin", () -> list(chats).getAdapter().getItemCount() == 1);
        PrivateLetterActivity chat = openChat(chats, 0);
        PrivateLetterFragment letters = letters(chat);
        assertEquals("Hi alice, welcome!", text(letters, 1));

        // an empty box sends nothing: the button opens the attachment panel instead
        click(chat, R.id.layout_send);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.view_pop).getVisibility());
        assertEquals(1, messages(Forum.USER_ID, Forum.ADMIN_ID).size());

        EditText edit = chat.findViewById(R.id.private_letter_reply_edit);
        edit.setText("Hello admin");
        click(chat, R.id.layout_send);
        await("letter stored", () -> messages(Forum.USER_ID, Forum.ADMIN_ID).size() == 2);
        Forum.Message sent = messages(Forum.USER_ID, Forum.ADMIN_ID).get(1);
        assertEquals(Forum.USER_ID, sent.senderId);
        assertEquals("Hello admin", sent.text);
        await("box cleared", () -> edit.getText().length() == 0);
        // The sent letter becomes the newest row.
        assertEquals("Hello admin", text(letters, 1));

        // the other side answers: the letter shows at once in the open chat
        letter(Forum.ADMIN_PHONE, Forum.USER_ID, "media_type=text&text=Hi+again&unique_id=a1");
        await("answer shown", () -> "Hi again".equals(text(letters, 1)));
        // Admin's answer pushes the sent letter from row 1 to row 3.
        assertEquals("Hello admin", text(letters, 3));

        // leaving the chat marks everything up to the answer as read
        chat.onBackPressed();
        List<Forum.Message> all = messages(Forum.USER_ID, Forum.ADMIN_ID);
        // The expected read mark is the ms of the conversation's last letter, admin's answer, so a
        // mark taken from an earlier letter fails.
        long answered = all.get(all.size() - 1).ms;
        await("read mark", () -> {
            synchronized (Backend.forum()) {
                // readMs maps a user id to that user's read mark and has no entry until the first
                // one, hence the null check.
                Long read = Backend.forum().conversations.get(0).readMs.get(Forum.USER_ID);
                return read != null && read == answered;
            }
        });
    }

    @Test
    public void profileButtonOpensAChatThatKeepsToItsPartner() throws Exception {
        startHome(Forum.USER_PHONE);
        MessageFragment tab = openNotifyTab();
        await("notifications", () -> list(tab).getAdapter().getItemCount() > 2);
        // Scans notification rows for the first whose title starts with bob.
        int bobs = 0;
        while (!NotificationTest.title(tab, bobs).startsWith("bob")) {
            bobs++;
        }
        ((NotificationItemViewHolder) row(list(tab), bobs)).avatar.performClick();
        MyProfileActivity profile = follow(MyProfileActivity.class);
        RecyclerView rv = profile.findViewById(R.id.my_profile_rv);
        await("bob's profile", () -> row(rv, 0) instanceof MyProfileHeadViewHolder);
        ((MyProfileHeadViewHolder) row(rv, 0)).edit.performClick();
        PrivateLetterActivity chat = follow(PrivateLetterActivity.class);
        PrivateLetterFragment letters = letters(chat);
        assertEquals("D" + Forum.BOB_ID, chat.getIntent().getStringExtra("intent_pl_channel"));

        ((EditText) chat.findViewById(R.id.private_letter_reply_edit)).setText("Hi bob");
        click(chat, R.id.layout_send);
        await("first letter to bob", () -> messages(Forum.USER_ID, Forum.BOB_ID).size() == 1);

        // a letter in another conversation stays out of this chat; bob's own shows
        letter(Forum.ADMIN_PHONE, Forum.USER_ID, "media_type=text&text=For+the+other+chat&unique_id=a1");
        letter(Forum.BOB_PHONE, Forum.USER_ID, "media_type=text&text=Hi+alice&unique_id=b1");
        await("bob's answer", () -> "Hi alice".equals(text(letters, 1)));
        assertEquals("Hi bob", text(letters, 3));
        // The count stays at 5, which admin's letter would have raised.
        assertEquals(5, letters.adapter.getItemCount());
    }

    @Test
    public void failedLettersCanBeResent() throws Exception {
        startHome(Forum.USER_PHONE);
        PrivateLetterActivity chat = openChat(openChatList(), 0);
        PrivateLetterFragment letters = letters(chat);
        Forum.User admin;
        // Removing admin from users makes letters to him fail; the removed User is kept so it can
        // be put back.
        synchronized (Backend.forum()) {
            // the partner's account is gone for a while: sends fail
            admin = Backend.forum().users.remove(Forum.ADMIN_ID);
        }
        ((EditText) chat.findViewById(R.id.private_letter_reply_edit)).setText("Are you there?");
        click(chat, R.id.layout_send);
        await("failure mark", () -> ((PrivateLetterMeViewHolder) row(letters.rv, 1)).send_failure.getVisibility() == View.VISIBLE);
        pickPhoto(chat, 40, 20);
        // Both sends fail, giving 8 rows with the photo newest at row 1 and the text at row 3,
        // while the server still holds only the first letter.
        await("photo failure mark", () -> letters.adapter.getItemCount() == 8
                && ((PrivateLetterMeViewHolder) row(letters.rv, 1)).send_failure.getVisibility() == View.VISIBLE);
        assertEquals(1, messages(Forum.USER_ID, Forum.ADMIN_ID).size());

        synchronized (Backend.forum()) {
            Backend.forum().users.put(Forum.ADMIN_ID, admin);
        }
        // Row 1, the photo, is resent before row 3, the text, so the server stores the image as
        // letter 2 and the text as letter 3. Each retry is confirmed with the dialog's positive
        // button.
        for (int position : new int[]{1, 3}) {
            ((PrivateLetterMeViewHolder) row(letters.rv, position)).send_failure.performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        await("both sent", () -> messages(Forum.USER_ID, Forum.ADMIN_ID).size() == 3);
        List<Forum.Message> all = messages(Forum.USER_ID, Forum.ADMIN_ID);
        assertEquals("image", all.get(1).mediaType);
        assertEquals("Are you there?", all.get(2).text);
        await("no failure marks", () -> ((PrivateLetterMeViewHolder) row(letters.rv, 1)).send_failure.getVisibility() == View.GONE
                && ((PrivateLetterMeViewHolder) row(letters.rv, 3)).send_failure.getVisibility() == View.GONE);
        // Resending reuses the same rows instead of adding new ones, so the count stays 8.
        assertEquals(8, letters.adapter.getItemCount());
    }

    @Test
    public void aReplyDuringASendLeavesTheSendItsMarks() throws Exception {
        startHome(Forum.USER_PHONE);
        PrivateLetterActivity chat = openChat(openChatList(), 0);
        PrivateLetterFragment letters = letters(chat);
        ((EditText) chat.findViewById(R.id.private_letter_reply_edit)).setText("Are you there?");
        // Under the lock the send gets no answer yet, so its row shows progress. Admin's reply is
        // posted on the EventBus for channel D plus ADMIN_ID with ts in seconds and a fraction.
        synchronized (Backend.forum()) {
            // the partner's account is gone, and the server answers the send after the reply came
            Backend.forum().users.remove(Forum.ADMIN_ID);
            click(chat, R.id.layout_send);
            assertEquals(View.VISIBLE, ((PrivateLetterMeViewHolder) row(letters.rv, 1)).progress.getVisibility());
            EventBus.getDefault().post(new PrivateLetterEvent("D" + Forum.ADMIN_ID, KoalaGson.fromJson(ConversationMessage.class,
                    "{\"ts\":\"" + System.currentTimeMillis() / 1000.0 + "\",\"media_type\":\"text\",\"text\":\"Yes\","
                            + "\"sender\":{\"id\":\"" + Forum.ADMIN_ID + "\",\"avatar\":{\"url\":\"\"}}}")));
        }
        // Once the lock is released the send fails. The reply took row 1 and pushed the send to
        // row 3, which must still get its failure mark and lose its progress view.
        await("failure mark", () -> ((PrivateLetterMeViewHolder) row(letters.rv, 3)).send_failure.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, ((PrivateLetterMeViewHolder) row(letters.rv, 3)).progress.getVisibility());
        assertEquals("Yes", text(letters, 1));
    }

    @Test
    public void aChatOpenedAgainHandlesEachEventOnce() throws Exception {
        startHome(Forum.USER_PHONE);
        ChatFragment chats = openChatList();
        row(list(chats), 0).itemView.performClick();
        // The first chat is built from its intent with its own controller so the test can destroy
        // it after back is pressed.
        ActivityController<PrivateLetterActivity> left = Robolectric.buildActivity(PrivateLetterActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        PrivateLetterFragment old = letters(left.get());
        left.get().onBackPressed();
        left.pause().stop().destroy();
        // The destroyed chat's row count is kept so that any event still reaching its adapter
        // would show as a change.
        int rows = old.adapter.getItemCount();

        PrivateLetterActivity chat = openChat(chats, 0);
        PrivateLetterFragment letters = letters(chat);
        Forum.User admin;
        synchronized (Backend.forum()) {
            admin = Backend.forum().users.remove(Forum.ADMIN_ID);
        }
        ((EditText) chat.findViewById(R.id.private_letter_reply_edit)).setText("Are you there?");
        click(chat, R.id.layout_send);
        await("failure mark", () -> ((PrivateLetterMeViewHolder) row(letters.rv, 1)).send_failure.getVisibility() == View.VISIBLE);
        synchronized (Backend.forum()) {
            Backend.forum().users.put(Forum.ADMIN_ID, admin);
        }
        ((PrivateLetterMeViewHolder) row(letters.rv, 1)).send_failure.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for at least 2 lets the loop end when the resend lands; after Host.settle the
        // count must be exactly 2, so the letter went out once.
        await("resent", () -> messages(Forum.USER_ID, Forum.ADMIN_ID).size() >= 2);
        Host.settle();
        // sent once, and the closed chat's list took none of it
        assertEquals(2, messages(Forum.USER_ID, Forum.ADMIN_ID).size());
        assertEquals(rows, old.adapter.getItemCount());
    }

    /** Admin has written 40 letters; alice opens that chat, with the newest 30 kept on the phone. */
    private PrivateLetterFragment chatWithFortyLetters() throws Exception {
        // The forty letters are sent before the home screen starts, so the app only learns of them
        // from the server.
        for (int i = 1; i <= 40; i++) {
            letter(Forum.ADMIN_PHONE, Forum.USER_ID, "media_type=text&text=Letter+" + i + "&unique_id=a" + i);
        }
        startHome(Forum.USER_PHONE);
        ChatFragment chats = openChatList();
        // The wait ends once MessageDatabase holds 30 message ids for the admin channel.
        await("30 letters kept", () -> MessageDatabase.queryAllMessageId("D" + Forum.ADMIN_ID).size() == 30);
        PrivateLetterFragment letters = letters(openChat(chats, 0));
        return letters;
    }

    @Test
    public void aPageAskedForTwiceComesOnceAsInsertedRows() throws Exception {
        PrivateLetterFragment letters = chatWithFortyLetters();
        // A one-element array lets the anonymous observer add to a counter the test reads
        // afterward.
        int[] inserted = {0};
        letters.adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted[0] += count;
            }
        });
        // The lock is held across all three drags, so the first server page is still pending when
        // the second and third drags ask again.
        synchronized (Backend.forum()) {
            // the first drag adds the letters kept on the phone; the server is slow: the user
            // drags to the end again while the next page is on its way
            for (int i = 0; i < 3; i++) {
                dragToTheEnd(letters.rv);
                ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
            }
        }
        // The inserts must sum to 51: 30 rows from the letters kept on the phone plus 21 for one
        // server page. That means 83 − 51 = 32 rows were shown before the drags, and a page added
        // twice would have made 104.
        Host.await(() -> letters.adapter.getItemCount() >= 83, 10000);
        Host.settle();
        assertEquals(83, letters.adapter.getItemCount());
        assertEquals(51, inserted[0]);
    }

    @Test
    public void olderLettersPageIn() throws Exception {
        PrivateLetterFragment letters = chatWithFortyLetters();
        assertEquals("Letter 40", text(letters, 1));
        // the first drag to the end of the list adds the 15 older letters kept on the phone, 30
        // rows; each later one adds a page from the server, 21 rows for 10 letters, down to the
        // oldest; one more drag finds nothing older
        for (int rows : new int[]{62, 83, 86}) {
            dragToTheEnd(letters.rv);
            await(rows + " rows", () -> letters.adapter.getItemCount() == rows);
        }
        dragToTheEnd(letters.rv);
        // The end-of-history toast is matched by its exact text, and the row count must stay at
        // 86.
        await("end of history", () -> "没有更多了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(86, letters.adapter.getItemCount());
        // The welcome letter is the oldest, at row 83, with Letter 1 three rows below it at row
        // 80.
        assertEquals("Hi alice, welcome!", text(letters, 83));
        assertEquals("Letter 1", text(letters, 80));
    }
}
