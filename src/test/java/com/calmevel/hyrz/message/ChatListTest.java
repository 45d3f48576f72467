/*
 * Drives the home screen's conversation list through Robolectric against Backend and Forum. It
 * checks each row's name, last letter and unread count as letters arrive live, arrive while the
 * socket is down, or arrive while a chat is open. Each test starts the home activity as one phone
 * and opens the chat list. It then waits with await for the list to catch up, since letters reach
 * the app asynchronously. Rows are compared as the single string built by row, so one assertion
 * covers name, text and count together.
 */
package com.calmevel.hyrz.message;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.HomeActivity;
import com.calmevel.hyrz.model.message.ChatAdapter;
import com.calmevel.hyrz.model.message.ChatFragment;
import com.calmevel.hyrz.model.message.ChatItemViewHolder;
import com.calmevel.hyrz.model.message.PrivateLetterActivity;
import com.calmevel.hyrz.network.im.WebSocketClient;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

import standin.Backend;
import standin.Forum;

import static org.junit.Assert.assertEquals;

public class ChatListTest extends LettersTestBase {

    /**
     * Renders a row as "name: text (count)". The count is left empty when the unread badge is not
     * VISIBLE (visibility 0), so "bob: Hi from bob ()" means the badge is hidden, not that it
     * reads zero.
     */
    static String row(ChatFragment f, int position) {
        ChatItemViewHolder h = (ChatItemViewHolder) row(list(f), position);
        return h.name.getText() + ": " + h.content.getText() + " (" + (h.tv_unread_count.getVisibility() == 0
                ? h.tv_unread_count.getText() : "") + ")";
    }

    /** The pull-down gesture ends by calling the layout's refresh listener. */
    static void pull(SwipeRefreshLayout layout) throws Exception {
        // The refresh listener lives in the private field mListener, so it is read by reflection
        // and called directly. If the support library named that field differently,
        // getDeclaredField would throw NoSuchFieldException.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();
    }

    @Test
    public void listShowsConversationsAndFollowsNewLetters() throws Exception {
        startHome(Forum.USER_PHONE);
        // a letter that comes while the list has never been opened
        letter(Forum.ADMIN_PHONE, Forum.USER_ID, "media_type=text&text=Are+you+there&unique_id=a1");
        // Admin's count reads 2: the letter just sent plus the earlier welcome letter in the same
        // conversation, neither yet read.
        ChatFragment chats = openChatList();
        await("admin's row", () -> list(chats).getAdapter().getItemCount() == 1
                && "admin: Are you there (2)".equals(row(chats, 0)));

        // bob writes for the first time: his conversation joins the list live
        letter(Forum.BOB_PHONE, Forum.USER_ID, "media_type=text&text=Hi+from+bob&unique_id=b1");
        // The newer conversation sorts first, so bob takes row 0 and admin drops to row 1 with its
        // count unchanged.
        await("bob's row", () -> list(chats).getAdapter().getItemCount() == 2
                && "bob: Hi from bob (1)".equals(row(chats, 0)));
        assertEquals("admin: Are you there (2)", row(chats, 1));

        // letters that came while the connection was down show on a pull
        WebSocketClient.getInstance().disconnect();
        // Waiting until the backend no longer has a subscription on /users/<id> ensures the next
        // letter cannot arrive live, so only the pull can bring it in.
        await("socket down", () -> !Backend.subscribed("/users/" + Forum.USER_ID));
        letter(Forum.ADMIN_PHONE, Forum.USER_ID, "media_type=text&text=While+away&unique_id=a2");
        // fragment_notification_sr is the list's SwipeRefreshLayout; calling its listener takes
        // the place of the user's pull-down.
        pull(chats.getView().findViewById(R.id.fragment_notification_sr));
        // The missed letter moves admin back to the top and raises its count from 2 to 3.
        await("admin's row after the pull", () -> "admin: While away (3)".equals(row(chats, 0)));

        // the chat opens on the tapped conversation
        assertEquals("D" + Forum.ADMIN_ID, openChat(chats, 0).getIntent().getStringExtra("intent_pl_channel"));
    }

    @Test
    public void backFromChatClearsItsOwnCountAfterAnotherMovedUp() throws Exception {
        startHome(Forum.USER_PHONE);
        ChatFragment chats = openChatList();
        letter(Forum.ADMIN_PHONE, Forum.USER_ID, "media_type=text&text=Are+you+there&unique_id=a1");
        letter(Forum.BOB_PHONE, Forum.USER_ID, "media_type=text&text=Hi+from+bob&unique_id=b1");
        await("two counts", () -> list(chats).getAdapter().getItemCount() == 2
                && "bob: Hi from bob (1)".equals(row(chats, 0)) && "admin: Are you there (2)".equals(row(chats, 1)));

        // admin writes while bob's chat is open, which moves admin to the top
        PrivateLetterActivity chat = openChat(chats, 0);
        letter(Forum.ADMIN_PHONE, Forum.USER_ID, "media_type=text&text=Still+there&unique_id=a2");
        // Admin reaches position 0 while bob's chat is still open, so the position tapped earlier
        // no longer holds bob when the user comes back.
        await("admin on top", () -> ((ChatAdapter) list(chats).getAdapter()).list.get(0).partner.username.equals("admin"));
        chat.onBackPressed();
        // The home activity is started and resumed again after the chat closes, and the counts are
        // checked only after that.
        home.start().resume();
        // Bob's badge is cleared because his chat was the one opened, while admin's rises to 3
        // with the letter that came meanwhile.
        await("counts after return", () -> "admin: Still there (3)".equals(row(chats, 0))
                && "bob: Hi from bob ()".equals(row(chats, 1)));
    }

    @Test
    public void homeOpenedAgainSwitchesItsOwnPages() throws Exception {
        startHome(Forum.USER_PHONE);
        openChatList();
        // the user leaves the app and comes back to a new home screen
        home.pause().stop().destroy();
        // The new activity is stored in the shared home field before the list is opened again, and
        // that list must still fill with the one conversation.
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        ChatFragment chats = openChatList();
        await("the conversation", () -> list(chats).getAdapter().getItemCount() == 1);
    }

    @Test
    public void emptyListGivesWayToTheFirstLetter() throws Exception {
        startHome(Forum.BOB_PHONE);
        ChatFragment chats = openChatList();
        View empty = chats.getView().findViewById(R.id.no_notification);
        // Bob starts with no conversations, so the no_notification view shows and the RecyclerView
        // is GONE.
        await("empty state", () -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list(chats).getVisibility());

        letter(Forum.ADMIN_PHONE, Forum.BOB_ID, "media_type=text&text=Hello+bob&unique_id=a1");
        // The first letter must both reveal the list and, as checked below, hide the empty view.
        await("first row", () -> list(chats).getVisibility() == View.VISIBLE && list(chats).getAdapter().getItemCount() == 1);
        assertEquals("admin: Hello bob (1)", row(chats, 0));
        assertEquals(View.GONE, empty.getVisibility());
    }
}
