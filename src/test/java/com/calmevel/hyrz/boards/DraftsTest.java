/*
 * Drives the topic editor through its draft flow: saving on leave, listing drafts from the My tab,
 * deleting one by long press, reopening and publishing one, and leaving with nothing typed or with
 * cancel. The helpers write, back and answer chain a tap on the post button, the editor launch,
 * typing, a back press and a dialog choice. Checks read the TopicDatabase drafts, the drafts
 * RecyclerView and the Backend.forum() state, the last under its lock.
 */
package com.calmevel.hyrz.boards;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calmevel.hyrz.JobTestBase;
import com.calmevel.hyrz.R;
import com.calmevel.hyrz.model.boards.BoardContentActivity;
import com.calmevel.hyrz.model.boards.PublishBoardContentActivity;
import com.calmevel.hyrz.model.my.DraftsActivity;
import com.calmevel.hyrz.persistence.TopicDatabase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.Backend;
import standin.Forum;

import static com.calmevel.hyrz.boards.PublishTopicTest.blocks;
import static com.calmevel.hyrz.boards.PublishTopicTest.commit;
import static com.calmevel.hyrz.boards.PublishTopicTest.home;
import static com.calmevel.hyrz.boards.PublishTopicTest.openBoard;
import static com.calmevel.hyrz.boards.PublishTopicTest.row;
import static com.calmevel.hyrz.boards.PublishTopicTest.topicTitled;
import static com.calmevel.hyrz.boards.PublishTopicTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DraftsTest extends JobTestBase {

    /** Opens the editor from the board's post button and types a title and a text. */
    static PublishBoardContentActivity write(BoardContentActivity board, String title, String text) {
        click(board, R.id.fragment_post_board_fab);
        PublishBoardContentActivity editor = follow(PublishBoardContentActivity.class);
        type(editor.findViewById(R.id.fragment_board_publish_title), title);
        // The body is the first child of the blocks layout; type also gives it focus, which back
        // then hands to the shadow.
        type((EditText) blocks(editor).getChildAt(0), text);
        return editor;
    }

    /** Leaves the editor with back; Robolectric's getCurrentFocus answers only what a test set. */
    static void back(PublishBoardContentActivity editor) {
        // Copies the field that really holds focus into the shadow, so the editor's back handling
        // sees the field the test typed in.
        shadowOf(editor).setCurrentFocus(editor.getWindow().getDecorView().findFocus());
        editor.onBackPressed();
    }

    static void answer(int button) {
        // Takes the most recent AlertDialog and requires it to be showing, so the answer goes to
        // the dialog just opened and not to an older one.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        // Idling the main looper runs what the button posted, such as a finish, a toast or a list
        // refresh, before the test reads the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String draftTitle(View draftRow) {
        // Reads a draft row's title by view id, so the row must already be bound.
        return ((TextView) draftRow.findViewById(R.id.board_item_title)).getText().toString();
    }

    @Test
    public void savesListsDeletesAndPublishesDrafts() {
        BoardContentActivity board = openBoard();
        // Two drafts are saved in this order, and the list later shows the newer one first.
        for (String title : new String[]{"Hills at dawn", "Rivers at dusk"}) {
            PublishBoardContentActivity editor = write(board, title, "Half written");
            back(editor);
            // The positive button of the leave dialog saves the draft, closes the editor and shows
            // the exact toast text checked next.
            answer(DialogInterface.BUTTON_POSITIVE);
            assertEquals("已保存到草稿箱", toast());
            assertTrue(editor.isFinishing());
        }

        click(home, R.id.my);
        // Position 7 of the My list is the drafts entry; its holder exists only once the adapter
        // has at least eight rows and has bound that one.
        await("drafts row", () -> row(home.findViewById(R.id.fragment_my_rv), 7) != null);
        View my = home.findViewById(R.id.fragment_my_rv);
        assertEquals("草稿箱", ((TextView) row(my, 7).findViewById(R.id.my_item_title)).getText().toString());
        row(my, 7).performClick();
        DraftsActivity drafts = follow(DraftsActivity.class);
        View list = drafts.findViewById(R.id.draft_list);
        // A holder at position 1 means both drafts are bound.
        await("drafts", () -> row(list, 1) != null);
        assertEquals("Rivers at dusk", draftTitle(row(list, 0)));
        assertEquals("Hills at dawn", draftTitle(row(list, 1)));

        // long press deletes one
        assertTrue(row(list, 0).performLongClick());
        answer(DialogInterface.BUTTON_POSITIVE);
        // The count drops from 3 to 2 while only one draft is left, so the adapter holds one extra
        // row besides the drafts; with no drafts it counts 1, as checked at the end.
        await("one left", () -> ((RecyclerView) list).getAdapter().getItemCount() == 2);
        assertEquals("Hills at dawn", draftTitle(row(list, 0)));
        // The database agrees with the list: one draft left.
        assertEquals(1, TopicDatabase.getAllDraft().size());

        // tapping reopens it; publishing it removes it
        row(list, 0).performClick();
        // Tapping the remaining draft opens the editor filled from it, title and body.
        PublishBoardContentActivity editor = follow(PublishBoardContentActivity.class);
        assertEquals("Hills at dawn", ((EditText) editor.findViewById(R.id.fragment_board_publish_title)).getText().toString());
        assertEquals("Half written", ((EditText) blocks(editor).getChildAt(0)).getText().toString());
        commit(editor);
        assertEquals("发布成功", toast());
        Forum.Topic t = topicTitled("Hills at dawn");
        assertNotNull(t);
        // Forum state is read under its lock, as every other read of Backend.forum() in these
        // tests does.
        synchronized (Backend.forum()) {
            assertEquals("General", Backend.forum().boards.get(t.boardId).name);
            // The stored body is HTML, with the typed text as its first paragraph.
            assertTrue(t.body, t.body.startsWith("<p>Half written</p>"));
        }
        // Publishing the draft deletes it from the database, and the open drafts list follows,
        // from 2 rows to 1.
        assertTrue(TopicDatabase.getAllDraft().isEmpty());
        await("list emptied", () -> ((RecyclerView) list).getAdapter().getItemCount() == 1);
    }

    @Test
    public void leavingOffersToSaveOnlyWhenThereIsSomething() {
        // openBoard logs in, goes through home and the boards tab to the first board, and leaves
        // home set for later use.
        BoardContentActivity board = openBoard();
        // nothing typed: closes without asking
        click(board, R.id.fragment_post_board_fab);
        PublishBoardContentActivity empty = follow(PublishBoardContentActivity.class);
        // With nothing typed, back finishes the editor at once and the latest dialog is not an
        // AlertDialog, so no save question was asked.
        back(empty);
        assertTrue(empty.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // "cancel" drops what was typed
        PublishBoardContentActivity editor = write(board, "Not worth keeping", "");
        // Same focus setup as back, but here the toolbar close button is the way out.
        shadowOf(editor).setCurrentFocus(editor.getWindow().getDecorView().findFocus());
        click(editor, R.id.toolbar_close);
        // The negative button drops the text: the editor finishes and no draft is stored.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(editor.isFinishing());
        assertTrue(TopicDatabase.getAllDraft().isEmpty());
    }
}
