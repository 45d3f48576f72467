/*
 * Checks the toolbar search on the home screen. openSearch opens the search fragment inside
 * search_layout, and page() finds its topic and user child pages by type. results() reads each
 * page's search_list. The tests type in the search box, wait on row counts or the "nothing found"
 * view, tap results to check the screen opened, and close the search with back.
 */
package com.calmevel.hyrz.home;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.calmevel.hyrz.JobTestBase;
import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.HomeActivity;
import com.calmevel.hyrz.model.home.SearchTopicFragment;
import com.calmevel.hyrz.model.home.SearchUserFragment;
import com.calmevel.hyrz.model.home.TopicDetailActivity;
import com.calmevel.hyrz.model.my.MyProfileActivity;
import com.calmevel.hyrz.model.viewholder.SearchTopicViewHolder;
import com.calmevel.hyrz.model.viewholder.SearchUserViewHolder;

import org.junit.Test;

import standin.Forum;
import standin.Host;

import static com.calmevel.hyrz.home.Rows.count;
import static com.calmevel.hyrz.home.Rows.list;
import static com.calmevel.hyrz.home.Rows.opened;
import static com.calmevel.hyrz.home.Rows.text;
import static com.calmevel.hyrz.home.Rows.topicId;
import static org.junit.Assert.assertEquals;

public class SearchTest extends JobTestBase {

    /**
     * Set by openSearch, which each test calls first.
     */
    private HomeActivity home;

    /** Taps the search box and waits for the topic and user pages. */
    private void openSearch() {
        home = launch(HomeActivity.class, null);
        click(home, R.id.toolbar_search);
        // Both pages are child fragments of the fragment in search_layout, so the wait succeeds
        // only once both children have views.
        await("the search pages", () -> page(SearchTopicFragment.class) != null && page(SearchUserFragment.class) != null);
        // While search is open, the main tab layout is hidden but keeps its space.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.main_tab_layout).getVisibility());
    }

    /**
     * Returns null when search is not open or no child of this type exists yet; openSearch's wait
     * relies on this.
     */
    private View page(Class<?> type) {
        Fragment search = home.getSupportFragmentManager().findFragmentById(R.id.search_layout);
        if (search == null) {
            return null;
        }
        for (Fragment f : search.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        return null;
    }

    private RecyclerView results(Class<?> type) {
        // Uses the View overload of list, which does not wait, so the page must already exist or
        // this fails.
        return list(page(type), R.id.search_list);
    }

    /** J6: typing finds matching topics and users; each opens its screen. */
    @Test
    public void searchFindsTopicsAndUsers() {
        openSearch();
        ((EditText) home.findViewById(R.id.toolbar_search_input)).setText("bo");
        RecyclerView topics = results(SearchTopicFragment.class);
        RecyclerView users = results(SearchUserFragment.class);
        await("results", () -> count(topics) > 1 && count(users) > 1);

        SearchTopicViewHolder topic = holder(topics, 0);
        assertEquals("Board rules", text(topic.search_topic_title));
        SearchUserViewHolder user = holder(users, 0);
        assertEquals("bob", text(user.search_user_name));
        // The count is checked after reading row 0, so bob is first of exactly two rows.
        assertEquals(2, count(users));

        // Each tap is followed at once by opened(), which takes that tap's intent, so the taps and
        // checks pair up in order.
        user.itemView.performClick();
        assertEquals(Forum.BOB_ID, opened(MyProfileActivity.class).getStringExtra("intent_user_id"));
        topic.itemView.performClick();
        assertEquals(topicId("Board rules"), opened(TopicDetailActivity.class).getStringExtra("intent_topic_id"));
    }

    /** An emptied box shows the "nothing found" text on both pages; back closes the search. */
    @Test
    public void emptyBoxShowsNothingFoundAndBackCloses() {
        openSearch();
        EditText input = home.findViewById(R.id.toolbar_search_input);
        input.setText("bo");
        await("results", () -> count(results(SearchTopicFragment.class)) > 1);
        // every keystroke sends a search; the answers for "bo" are all in before the box is emptied
        Host.settle();
        // Emptying the box must switch both pages to the "nothing found" view.
        input.setText("");
        for (Class<?> type : new Class<?>[]{SearchTopicFragment.class, SearchUserFragment.class}) {
            View page = page(type);
            await("nothing found", () -> page.findViewById(R.id.tv_search_null).getVisibility() == View.VISIBLE);
            // The list itself is hidden, not just empty.
            assertEquals(View.GONE, page.findViewById(R.id.search_list).getVisibility());
        }

        // Back is delivered straight to the activity's onKeyDown.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        await("the search gone", () -> home.getSupportFragmentManager().findFragmentById(R.id.search_layout) == null);
        // Closing the search brings back both the tab layout and the content layout.
        assertEquals(View.VISIBLE, home.findViewById(R.id.main_tab_layout).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.content_layout).getVisibility());
    }
}
