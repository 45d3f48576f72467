/*
 * Covers favouriting from a topic's menu and the favourites list on the My tab, checked against
 * the backend's per-user favourites map. The first test turns the star on, off and on again, each
 * time waiting for both the backend and the menu items to flip. It then opens the list, checks
 * order and layout, and removes both favourites by long press. The second test rebuilds the
 * favourites screen with recreate and checks that only one FavTopicFragment exists afterwards.
 * home in the first test is an inherited field set up by openFromHome.
 */
package com.calmevel.hyrz.topic;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.HomeActivity;
import com.calmevel.hyrz.model.home.TopicDetailActivity;
import com.calmevel.hyrz.model.my.FavTopicActivity;
import com.calmevel.hyrz.model.my.FavTopicFragment;
import com.calmevel.hyrz.model.my.MyItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import standin.Backend;
import standin.Forum;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J21: favourite and unfavourite a topic from its menu; the favourites list from the My tab. */
public class FavouriteTest extends TopicTestBase {

    /**
     * Copies the keys while holding the forum lock, so callers can poll a snapshot while the
     * backend changes the map; a user with no entry gives an empty list.
     */
    static List<String> favourites(String userId) {
        synchronized (Backend.forum()) {
            return new ArrayList<>(Backend.forum().favorites.getOrDefault(userId, new LinkedHashMap<>()).keySet());
        }
    }

    @Test
    public void favouriteAndListFavourites() {
        logIn(Forum.USER_PHONE);
        String welcome = topic("Welcome to the forum").id;
        String rules = topic("Board rules").id;
        TopicDetailActivity detail = openFromHome("Welcome to the forum");
        // A topic that is not yet a favourite shows only the star action.
        assertFalse(menuShown(detail, R.id.action_unstarred));
        menu(detail, R.id.action_starred);
        await("favourited", () -> favourites(Forum.USER_ID).contains(welcome));
        await("menu flipped", () -> menuShown(detail, R.id.action_unstarred) && !menuShown(detail, R.id.action_starred));
        toasted(R.string.star_success);
        menu(detail, R.id.action_unstarred);
        await("unfavourited", () -> !favourites(Forum.USER_ID).contains(welcome));
        await("menu flipped", () -> menuShown(detail, R.id.action_starred));
        menu(detail, R.id.action_starred);
        await("favourited", () -> favourites(Forum.USER_ID).contains(welcome));
        // Closing the detail screen brings home back for the My tab steps.
        detail.finish();

        click(home, R.id.my);
        await("my tab", () -> home.findViewById(R.id.fragment_my_rv) != null);
        RecyclerView rows = home.findViewById(R.id.fragment_my_rv);
        // The My tab list fills in asynchronously, so the test waits for its rows before looking
        // for the starred entry.
        await("my rows", () -> rows.getAdapter().getItemCount() > 3);
        // The row is matched by its MyItem tag title, so the test does not depend on row order.
        tapRow(rows, row -> row.getTag() instanceof MyItem
                && ((MyItem) row.getTag()).title.equals(home.getString(R.string.starred)));
        FavTopicActivity list = follow(FavTopicActivity.class);
        RecyclerView rv = list.findViewById(R.id.rv_new);
        // newest favourite first, each topic followed by a spacer, then the load-more row
        await("favourites", () -> rv.getAdapter().getItemCount() == 5 && rv.findViewHolderForAdapterPosition(2) != null);
        assertTrue(shows(row(rv, 0), "Welcome to the forum"));
        assertTrue(shows(row(rv, 2), "Board rules"));

        // a long press unfavourites, one topic after the other
        unfavourite(rv);
        // Welcome was favourited last, so it is the first row and goes first, leaving only Board
        // rules.
        await("first gone", () -> favourites(Forum.USER_ID).equals(Collections.singletonList(rules)));
        assertTrue(shows(row(rv, 0), "Board rules"));
        unfavourite(rv);
        await("second gone", () -> favourites(Forum.USER_ID).isEmpty());
        // With no favourites only the load-more row is left, and the cue view is shown instead.
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.cue).getVisibility());
    }

    @Test
    public void aRotatedFavouritesScreenKeepsOneList() {
        logIn(Forum.USER_PHONE);
        home = launch(HomeActivity.class, null);
        click(home, R.id.my);
        await("my rows", () -> home.findViewById(R.id.fragment_my_rv) != null
                && ((RecyclerView) home.findViewById(R.id.fragment_my_rv)).getAdapter().getItemCount() > 3);
        tapRow(home.findViewById(R.id.fragment_my_rv), row -> row.getTag() instanceof MyItem
                && ((MyItem) row.getTag()).title.equals(home.getString(R.string.starred)));
        // The activity is built from the intent the tap queued, through a controller so it can be
        // recreated the way a rotation does.
        ActivityController<FavTopicActivity> list = Robolectric.buildActivity(FavTopicActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        list.recreate();
        // After recreate the fragment manager restores the fragment, and the screen must not add a
        // second FavTopicFragment.
        assertEquals(1, list.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FavTopicFragment).count());
    }

    private static void unfavourite(RecyclerView rv) {
        // performLongClick returns true only when a listener handled it; confirm then answers the
        // question dialog that follows.
        assertTrue(row(rv, 0).performLongClick());
        confirm();
    }
}
