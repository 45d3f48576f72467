/*
 * Checks emoji reactions in a topic's footer, which is position 2 of the detail list. As bob, the
 * test opens the panel, adds a thumbs-up and a joy, then takes the thumbs-up back through its
 * chip. Each step is checked against the backend's per-user reaction set and the counts shown on
 * the chips. A guest who taps the panel button is sent to login, and the panel stays hidden.
 */
package com.calmevel.hyrz.topic;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calmevel.hyrz.model.home.TopicDetailActivity;
import com.calmevel.hyrz.model.my.LoginHomeActivity;
import com.calmevel.hyrz.model.viewholder.PublishDetailFooterViewHolder;

import org.junit.Test;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import standin.Backend;
import standin.Forum;

import static org.junit.Assert.*;

/** J16: react to a topic from the panel, and take the reaction back from its chip. */
public class ReactionTest extends TopicTestBase {

    /**
     * Calls row first so position 2 is laid out, then casts its holder; callers fetch it again for
     * each use.
     */
    static PublishDetailFooterViewHolder footer(RecyclerView rv) {
        row(rv, 2);
        return (PublishDetailFooterViewHolder) rv.findViewHolderForAdapterPosition(2);
    }

    /**
     * Copies the set while holding the lock so a snapshot can be polled; a user with no reactions
     * gives an empty set.
     */
    static Set<String> reactionsOf(Forum.Topic t, String userId) {
        synchronized (Backend.forum()) {
            return new HashSet<>(t.reactions.getOrDefault(userId, Collections.emptySet()));
        }
    }

    @Test
    public void reactAndTakeBack() {
        logIn(Forum.BOB_PHONE);
        Forum.Topic welcome = topic("Welcome to the forum");
        TopicDetailActivity detail = openFromHome("Welcome to the forum");
        RecyclerView rv = replies(detail);
        // the admin's thumbs-up from the seed
        assertEquals(1, footer(rv).emjContainer.getChildCount());
        // The single seeded thumbs-up chip shows a count of 1.
        assertTrue(shows(footer(rv).emjContainer, "1"));

        assertTrue(footer(rv).emjBtn.performClick());
        await("panel open", () -> footer(rv).emjView.getVisibility() == View.VISIBLE);
        assertTrue(footer(rv).thumbup.performClick());
        await("thumbs-up stored", () -> reactionsOf(welcome, Forum.BOB_ID).contains("thumbsup"));
        await("count shown", () -> shows(footer(rv).emjContainer, "2"));
        // Choosing an emoji also closes the panel.
        assertEquals(View.GONE, footer(rv).emjView.getVisibility());

        footer(rv).emjBtn.performClick();
        await("panel open", () -> footer(rv).emjView.getVisibility() == View.VISIBLE);
        footer(rv).joy.performClick();
        // Joy is a second reaction type, so it gets a second chip.
        await("joy shown", () -> footer(rv).emjContainer.getChildCount() == 2);

        // the own thumbs-up chip takes it back
        assertTrue(footer(rv).emjContainer.getChildAt(0).performClick());
        await("thumbs-up gone", () -> !reactionsOf(welcome, Forum.BOB_ID).contains("thumbsup"));
        // The thumbs-up chip stays, because the admin's reaction alone still counts 1.
        await("count shown", () -> shows(footer(rv).emjContainer.getChildAt(0), "1"));
        assertEquals(Collections.singleton("joy"), reactionsOf(welcome, Forum.BOB_ID));
    }

    @Test
    public void guestIsSentToLogin() {
        TopicDetailActivity detail = openFromHome("Welcome to the forum");
        footer(replies(detail)).emjBtn.performClick();
        follow(LoginHomeActivity.class);
        // The guest's tap opens login instead of the panel.
        assertEquals(View.GONE, footer(replies(detail)).emjView.getVisibility());
    }
}
