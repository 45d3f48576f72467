package com.calmevel.hyrz.persistence;

import com.calmevel.hyrz.network.response.SessionResponse;
import com.calmevel.hyrz.utils.PreferencesStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TopicDatabaseTest {

    @Test
    public void draftsAreSavedListedUpdatedAndRemovedPerUser() {
        Host.setUpDevice();
        TopicDraft draft = new TopicDraft();
        draft.title = "first";
        // no user stored: nothing is written
        assertNull(TopicDatabase.addDraft(draft));

        useAccount("u1");
        String id = TopicDatabase.addDraft(draft);
        assertEquals(32, id.length());
        TopicDraft second = new TopicDraft();
        second.title = "second";
        String secondId = TopicDatabase.addDraft(second);
        List<TopicDraft> drafts = TopicDatabase.getAllDraft();
        assertEquals("second", drafts.get(0).title);
        assertEquals(id, drafts.get(1).draftId);

        draft.draftId = id;
        draft.title = "changed";
        TopicDatabase.updateDraft(draft);
        assertEquals("changed", TopicDatabase.getAllDraft().get(1).title);

        // another account neither sees nor removes these drafts
        useAccount("u2");
        assertFalse(TopicDatabase.isHasMore());
        TopicDatabase.removeDraft(id);
        useAccount("u1");
        assertEquals(2, TopicDatabase.getAllDraft().size());

        TopicDatabase.removeDraft(id);
        TopicDatabase.removeDraft(secondId);
        assertTrue(TopicDatabase.getAllDraft().isEmpty());
    }

    private static void useAccount(String id) {
        SessionResponse user = new SessionResponse();
        user.id = id;
        PreferencesStore.getInstance().saveUserInfo(user);
    }
}
