/*
 * Checks the boards tab and a single board's screen against the backend forum. It covers the board
 * list with topic counts, the roles stored in PreferencesStore, a board's latest and
 * latest-replied lists, the post button's login and create_topic checks, recreation, and empty
 * lists. Board ids are looked up by name through Rows.boardId, so no test depends on the backend's
 * id strings. In topic lists each topic sits at an even position, and titles() relies on that.
 */
package com.calmevel.hyrz.home;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.calmevel.hyrz.JobTestBase;
import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.HomeActivity;
import com.calmevel.hyrz.model.boards.BoardAdapter;
import com.calmevel.hyrz.model.boards.BoardContentActivity;
import com.calmevel.hyrz.model.boards.BoardRNAdapter;
import com.calmevel.hyrz.model.boards.NormalBoardViewHolder;
import com.calmevel.hyrz.model.boards.PublishBoardContentActivity;
import com.calmevel.hyrz.model.my.LoginHomeActivity;
import com.calmevel.hyrz.model.viewholder.BoardViewHolder;
import com.calmevel.hyrz.utils.PreferencesStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import standin.Backend;
import standin.Forum;

import static com.calmevel.hyrz.home.Rows.awaitCount;
import static com.calmevel.hyrz.home.Rows.boardId;
import static com.calmevel.hyrz.home.Rows.count;
import static com.calmevel.hyrz.home.Rows.list;
import static com.calmevel.hyrz.home.Rows.opened;
import static com.calmevel.hyrz.home.Rows.started;
import static com.calmevel.hyrz.home.Rows.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class BoardsTest extends JobTestBase {

    /**
     * Reads the first n topic titles from positions 0, 2, … 2n−2. For example, n = 2 reads
     * positions 0 and 2.
     */
    private static List<String> titles(RecyclerView rv, int n) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 2 * n; i += 2) {
            shown.add(text(((BoardViewHolder) holder(rv, i)).title));
        }
        return shown;
    }

    private static BoardContentActivity openBoard(String name) {
        // These are the extras BoardContentActivity is opened with, including the key spelled
        // "titile". Opening a board this way skips the boards tab.
        Intent intent = new Intent().putExtra("intent_board_id", boardId(name)).putExtra("intent_toolbar_titile", name);
        return launch(BoardContentActivity.class, intent);
    }

    /** J7: the boards tab lists every board with its topic count, stores the roles, and opens a board. */
    @Test
    public void boardsTabListsBoards() {
        logIn(Forum.USER_PHONE);
        HomeActivity home = launch(HomeActivity.class, null);
        click(home, R.id.boards);
        RecyclerView rv = list(home, R.id.fragment_board_rv);
        // Four rows: the three boards plus the one trailing row that emptyListsShowOnlyTheFooter
        // shows standing alone when there are no boards.
        awaitCount(rv, 4);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            NormalBoardViewHolder row = holder(rv, i);
            shown.add(text(row.title) + " " + text(row.count));
        }
        // Topic counts in the seeded forum are General 2, Tech 1 and Life 1.
        assertEquals("[General 2, Tech 1, Life 1]", shown.toString());
        await("the roles", () -> PreferencesStore.getInstance().getBoardSize() == 3);
        synchronized (Backend.forum()) {
            // Compared as lists, so create_topic must hold every backend board id in the same
            // order as the backend's board map.
            assertEquals(new ArrayList<>(Backend.forum().boards.keySet()), PreferencesStore.getInstance().getUserRoles().create_topic);
        }

        // Position 1 is Tech, the second board in the order checked above.
        holder(rv, 1).itemView.performClick();
        BoardContentActivity board = follow(BoardContentActivity.class);
        assertEquals(boardId("Tech"), board.getIntent().getStringExtra("intent_board_id"));
        assertEquals("Tech", text(board.findViewById(R.id.toolbar_title)));
    }

    /** J8: a board's latest and latest-replied tabs, and its post button for a member. */
    @Test
    public void boardShowsBothListsAndLetsAMemberPost() {
        logIn(Forum.USER_PHONE);
        HomeActivity home = launch(HomeActivity.class, null);
        click(home, R.id.boards);
        RecyclerView boards = list(home, R.id.fragment_board_rv);
        awaitCount(boards, 4);
        holder(boards, 0).itemView.performClick();
        BoardContentActivity board = follow(BoardContentActivity.class);

        RecyclerView latest = list(board, R.id.rv_new);
        // Five rows: General's two topics, a row after each, and one last row.
        awaitCount(latest, 5);
        // The latest tab is newest first; the replied tab below gives the other order.
        assertEquals("[A picture, Welcome to the forum]", titles(latest, 2).toString());
        click(board, R.id.tab_slider_reply);
        RecyclerView replied = list(board, R.id.rv_reply);
        awaitCount(replied, 5);
        assertEquals("[Welcome to the forum, A picture]", titles(replied, 2).toString());

        String general = boardId("General");
        // The post button checks create_topic (see postButtonNeedsLoginAndPermission), so the
        // roles must include General before the tap.
        await("the roles", () -> PreferencesStore.getInstance().getUserRoles().create_topic.contains(general));
        click(board, R.id.fragment_post_board_fab);
        assertEquals(general, opened(PublishBoardContentActivity.class).getStringExtra("intent_board_id"));
    }

    /** J8: a board screen brought back by a recreation (a rotation) shows its lists once. */
    @Test
    public void recreatedBoardShowsItsListsOnce() {
        Intent intent = new Intent().putExtra("intent_board_id", boardId("General")).putExtra("intent_toolbar_titile", "General");
        // The activity is built through Robolectric directly so that the test holds the controller
        // that can recreate it.
        ActivityController<BoardContentActivity> board = Robolectric.buildActivity(BoardContentActivity.class, intent).setup();
        awaitCount(list(board.get(), R.id.rv_new), 5);
        board.recreate();
        // Exactly one child in the content container; a second would mean the list was added again
        // on recreation.
        assertEquals(1, ((ViewGroup) board.get().findViewById(R.id.fragment_content)).getChildCount());
        awaitCount(list(board.get(), R.id.rv_new), 5);
        assertEquals("[A picture, Welcome to the forum]", titles(list(board.get(), R.id.rv_new), 2).toString());
        click(board.get(), R.id.tab_slider_reply);
        awaitCount(list(board.get(), R.id.rv_reply), 5);
    }

    /** The post button sends a visitor to login, and refuses a user the board gives no create_topic. */
    @Test
    public void postButtonNeedsLoginAndPermission() {
        // No logIn before this, so the post button is tapped by a visitor.
        BoardContentActivity board = openBoard("Tech");
        click(board, R.id.fragment_post_board_fab);
        String noLogin = board.getString(R.string.no_login);
        await("the login toast", () -> noLogin.equals(toast()));
        opened(LoginHomeActivity.class);

        synchronized (Backend.forum()) {
            // bannedUntil is in seconds since the epoch, here one hour from now. With this ban,
            // per the refusal asserted below, Bob gets no create_topic on Tech.
            Backend.forum().users.get(Forum.BOB_ID).bannedUntil = System.currentTimeMillis() / 1000 + 3600;
        }
        logIn(Forum.BOB_PHONE);
        launch(HomeActivity.class, null);
        // Waits until Bob's roles have been stored before opening the board, so the button checks
        // his roles and not an empty set.
        await("bob's roles", () -> !PreferencesStore.getInstance().getUserRoles().read_topic.isEmpty());
        board = openBoard("Tech");
        click(board, R.id.fragment_post_board_fab);
        String refused = board.getString(R.string.no_premission_to_post);
        await("the refusal", () -> refused.equals(toast()));
        // The refusal starts no screen.
        assertNull(started());
    }

    /** A forum without boards shows only the list footer; so does a board without topics. */
    @Test
    public void emptyListsShowOnlyTheFooter() {
        Forum.Board empty = new Forum.Board();
        synchronized (Backend.forum()) {
            // Topics and replies are cleared for every board, so the new board "e1" has nothing to
            // list.
            Backend.forum().topics.clear();
            Backend.forum().replies.clear();
            empty.id = "e1";
            empty.name = "Empty";
            Backend.forum().boards.put(empty.id, empty);
        }
        BoardContentActivity board = openBoard("Empty");
        RecyclerView latest = list(board, R.id.rv_new);
        // hasMore becomes non-null once the first page has been answered, even if that page is
        // empty.
        await("the empty page", () -> ((BoardRNAdapter) latest.getAdapter()).hasMore != null);
        assertEquals(1, count(latest));
        // The only row is the footer, whose view type is −1.
        assertEquals(-1, latest.getAdapter().getItemViewType(0));

        synchronized (Backend.forum()) {
            Backend.forum().boards.clear();
            Backend.forum().specialTopics.clear();
        }
        HomeActivity home = launch(HomeActivity.class, null);
        click(home, R.id.boards);
        RecyclerView boards = list(home, R.id.fragment_board_rv);
        // The adapter can still be null before the first answer, so that is checked before the
        // cast.
        await("the empty page", () -> boards.getAdapter() != null && ((BoardAdapter) boards.getAdapter()).hasMore != null);
        assertEquals(1, count(boards));
        assertEquals(-1, boards.getAdapter().getItemViewType(0));
    }
}
