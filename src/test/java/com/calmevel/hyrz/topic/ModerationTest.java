/*
 * Checks the moderation actions in a topic's menu and the ban action in a profile menu against
 * backend state. As admin, the first test closes and reopens a topic, moves it to the Tech board
 * and deletes it, each time waiting for both the server flag and the UI. The second shows that bob
 * sees only the star on another user's topic and only delete and edit on his own, and that closing
 * a topic deleted in the meantime is refused. The third reaches bob's profile from the topic
 * header's avatar and bans him for a day, then forever.
 */
package com.calmevel.hyrz.topic;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.model.home.MoveTopicActivity;
import com.calmevel.hyrz.model.home.TopicDetailActivity;
import com.calmevel.hyrz.model.my.MyProfileActivity;
import com.calmevel.hyrz.model.viewholder.PublishDetailHeaderViewHolder;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.Backend;
import standin.Forum;

import static org.junit.Assert.*;

/** J23: delete, move, close and reopen a topic from its menu; J24: ban a user from the profile menu. */
public class ModerationTest extends TopicTestBase {

    @Test
    public void closeReopenMoveAndDeleteTopic() {
        logIn(Forum.ADMIN_PHONE);
        Forum.Topic weekend = topic("Weekend plans");
        TopicDetailActivity detail = openFromHome("Weekend plans");
        // The menu appears only once the topic has loaded, so the test waits for one moderator
        // item before asserting the others.
        await("menu", () -> menuShown(detail, R.id.action_close));
        assertTrue(menuShown(detail, R.id.action_delete) && menuShown(detail, R.id.action_move));
        assertFalse(menuShown(detail, R.id.action_open));

        menu(detail, R.id.action_close);
        // server reads the field while holding the backend lock, and the flag is set once the
        // close request has been served.
        await("closed", () -> server(() -> weekend.closed));
        await("reopen offered", () -> menuShown(detail, R.id.action_open) && !menuShown(detail, R.id.action_close));
        toasted(R.string.close_success);
        menu(detail, R.id.action_open);
        await("reopened", () -> !server(() -> weekend.closed));
        await("close offered", () -> menuShown(detail, R.id.action_close) && !menuShown(detail, R.id.action_open));

        menu(detail, R.id.action_move);
        MoveTopicActivity move = follow(MoveTopicActivity.class);
        RecyclerView boards = move.findViewById(R.id.move_board_list);
        await("boards", () -> boards.getAdapter().getItemCount() > 3);
        // Boards are matched by the title tag on each row.
        tapRow(boards, row -> "Tech".equals(row.getTag(R.id.icc_rv_click_title)));
        await("moved", move::isFinishing);
        synchronized (Backend.forum()) {
            // The topic's boardId now points at the board named Tech.
            assertEquals("Tech", Backend.forum().boards.get(weekend.boardId).name);
        }
        toasted(R.string.move_success);

        menu(detail, R.id.action_delete);
        await("deleted", () -> server(() -> weekend.deleted) && detail.isFinishing());
        toasted(R.string.delete_success);
    }

    @Test
    public void menuFollowsRolesAndShowsRefusals() {
        logIn(Forum.BOB_PHONE);
        TopicDetailActivity other = openFromHome("Welcome to the forum");
        await("menu", () -> menuShown(other, R.id.action_starred));
        // None of the moderation or edit items are shown for another user's topic.
        for (int id : new int[]{R.id.action_delete, R.id.action_move, R.id.action_close, R.id.action_open, R.id.action_edit}) {
            assertFalse(menuShown(other, id));
        }
        TopicDetailActivity own = openFromHome("Weekend plans");
        await("menu", () -> menuShown(own, R.id.action_delete) && menuShown(own, R.id.action_edit));
        // As author, bob may delete and edit his own topic but may not close or move it.
        assertFalse(menuShown(own, R.id.action_close) || menuShown(own, R.id.action_move));

        // the topic was deleted elsewhere while the moderator had it open
        logIn(Forum.ADMIN_PHONE);
        Forum.Topic rules = topic("Board rules");
        TopicDetailActivity detail = openFromHome("Board rules");
        await("menu", () -> menuShown(detail, R.id.action_close));
        synchronized (Backend.forum()) {
            // Marking the topic deleted on the backend after the menu is shown makes the close
            // request hit a topic that no longer exists.
            rules.deleted = true;
        }
        menu(detail, R.id.action_close);
        toasted(R.string.not_found_topic);
        // The refusal leaves the closed flag unset.
        assertFalse(server(() -> rules.closed));
    }

    @Test
    public void banUserFromProfile() {
        logIn(Forum.ADMIN_PHONE);
        TopicDetailActivity detail = openFromHome("Weekend plans");
        RecyclerView rv = replies(detail);
        // Makes sure position 0 is laid out before its view holder is fetched.
        row(rv, 0);
        ((PublishDetailHeaderViewHolder) rv.findViewHolderForAdapterPosition(0)).avatar.performClick();
        MyProfileActivity profile = follow(MyProfileActivity.class);
        // Weekend plans is bob's topic, so its header avatar opens bob's profile.
        assertEquals(Forum.BOB_ID, profile.getIntent().getStringExtra("intent_user_id"));
        RecyclerView header = profile.findViewById(R.id.my_profile_rv);
        await("bob's profile", () -> header.findViewHolderForAdapterPosition(0) != null
                && shows(header.findViewHolderForAdapterPosition(0).itemView, "bob"));

        // Taken in epoch seconds, the same unit as bannedUntil.
        long now = System.currentTimeMillis() / 1000;
        ban(profile, R.id.banned_one_day);
        await("banned", () -> bannedUntil() > now);
        // A one-day ban should end 24 * 3600 = 86400 seconds after now, and the 300-second delta
        // covers the time between reading now and the server setting the value.
        assertEquals(now + 24 * 3600, bannedUntil(), 300);
        toasted(R.string.ban_success);

        ban(profile, R.id.banned_forever);
        // Forever is checked as more than 100 years ahead: 100L * 365 * 24 * 3600 = 3,153,600,000
        // seconds, which is past the int range, so the L keeps the product a long.
        await("banned for good", () -> bannedUntil() > now + 100L * 365 * 24 * 3600);
    }

    /**
     * Read while holding the forum lock, because the ban request may still be updating the user.
     */
    private static long bannedUntil() {
        synchronized (Backend.forum()) {
            return Backend.forum().users.get(Forum.BOB_ID).bannedUntil;
        }
    }

    /** Menu, then the duration in the popup, then yes in the question. */
    private static void ban(MyProfileActivity profile, int duration) {
        menu(profile, R.id.action_ban);
        // The latest dialog is the duration popup that the ban menu item opened.
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        popup.findViewById(duration).performClick();
        confirm();
    }
}
