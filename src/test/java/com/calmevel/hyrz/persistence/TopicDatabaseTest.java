/*
 * Checks that topic drafts in TopicDatabase belong to the user id saved in PreferencesStore.
 * Host.setUpDevice runs before any store is used. useAccount switches the current user by saving a
 * SessionResponse with only its id set. A draft added as u1 stays invisible to u2, and u2's
 * removeDraft on its id leaves it in place.
 */
package com.calmevel.hyrz.persistence;

import com.calmevel.hyrz.network.response.SessionResponse;
import com.calmevel.hyrz.utils.PreferencesStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TopicDatabaseTest {

    @Test
    public void draftsAreKeptPerUser() {
        Host.setUpDevice();
        TopicDraft draft = new TopicDraft();
        draft.title = "first";
        // no user stored: nothing is written
        assertNull(TopicDatabase.addDraft(draft));

        useAccount("u1");
        // addDraft returns the draft's id, which later identifies it in getAllDraft.
        String id = TopicDatabase.addDraft(draft);
        // another account neither sees nor removes this draft
        useAccount("u2");
        // For u2, isHasMore reports false and the draft list is empty.
        assertFalse(TopicDatabase.isHasMore());
        assertTrue(TopicDatabase.getAllDraft().isEmpty());
        TopicDatabase.removeDraft(id);
        useAccount("u1");
        // Back as u1 the draft is still the first entry, which shows that u2's removeDraft had no
        // effect.
        assertEquals(id, TopicDatabase.getAllDraft().get(0).draftId);
    }

    /**
     * Only the id is set, which is enough to switch the account the draft store works under.
     */
    private static void useAccount(String id) {
        SessionResponse user = new SessionResponse();
        user.id = id;
        PreferencesStore.getInstance().saveUserInfo(user);
    }
}
