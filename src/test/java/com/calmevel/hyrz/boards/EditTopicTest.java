/*
 * Checks that editing an existing topic round-trips through the editor. The detail screen's edit
 * action opens PublishBoardContentActivity filled with the stored title and with the HTML body
 * split back into blocks, and committing rewrites the same Forum.Topic instead of adding a new
 * one. The first test also checks that the open detail list refreshes to the new title without
 * doubling its rows; the second gives the body a <br/> and an iframe and checks that both survive
 * the trip.
 */
package com.calmevel.hyrz.boards;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calmevel.hyrz.JobTestBase;
import com.calmevel.hyrz.R;
import com.calmevel.hyrz.model.boards.BoardContentActivity;
import com.calmevel.hyrz.model.boards.PublishBoardContentActivity;
import com.calmevel.hyrz.model.home.TopicDetailActivity;
import com.calmevel.hyrz.views.VideoEditText;
import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Test;

import standin.Backend;
import standin.Forum;

import static com.calmevel.hyrz.boards.PublishTopicTest.blocks;
import static com.calmevel.hyrz.boards.PublishTopicTest.commit;
import static com.calmevel.hyrz.boards.PublishTopicTest.openBoard;
import static com.calmevel.hyrz.boards.PublishTopicTest.row;
import static com.calmevel.hyrz.boards.PublishTopicTest.topicTitled;
import static com.calmevel.hyrz.boards.PublishTopicTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class EditTopicTest extends JobTestBase {

    /**
     * Reads the title from the detail list's header row, position 0.
     */
    static String title(View headerRow) {
        return ((TextView) headerRow.findViewById(R.id.post_detail_title)).getText().toString();
    }

    @Test
    public void editsOwnTopicAndTheOpenTopicRefreshes() {
        // alice's "A picture" has a full first page of replies
        Forum.Topic picture = topicTitled("A picture");
        // Kept to show that the edited body and attachment still use the same image URL, with no
        // new upload.
        String cover = picture.attachmentUrl;
        synchronized (Backend.forum()) {
            // Adds ten replies from the other user, written under the forum lock; reply i comes i
            // minutes after the topic, so reply 3 is 180000 ms after it.
            for (int i = 1; i <= 10; i++) {
                Forum.Reply r = new Forum.Reply();
                r.id = String.valueOf(900 + i);
                r.ms = picture.ms + i * 60000L;
                r.topicId = picture.id;
                r.userId = Forum.BOB_ID;
                r.body = "Nice " + i;
                // The pre-increment both numbers the reply and raises the topic's floor count:
                // floors at n gives the replies n+1 to n+10.
                r.floorNo = String.valueOf(++picture.floors);
                Backend.forum().replies.put(r.id, r);
            }
        }
        BoardContentActivity board = openBoard();
        // The board's latest list has this topic first, as the assert below confirms.
        View first = row(board.findViewById(R.id.rv_new), 0);
        assertEquals("A picture", ((TextView) first.findViewById(R.id.board_item_title)).getText().toString());
        first.performClick();
        TopicDetailActivity detail = follow(TopicDetailActivity.class);
        RecyclerView list = detail.findViewById(R.id.topic_detail_rv);
        // header, body, footer, 10 replies and the load row
        await("topic and replies", () -> list.getAdapter().getItemCount() == 14 && row(list, 0) != null);
        // The edit item may be missing or hidden until the detail has loaded, so the test waits
        // for it to exist and be visible.
        await("menu", () -> detail.toolbar.getMenu().findItem(R.id.action_edit) != null
                && detail.toolbar.getMenu().findItem(R.id.action_edit).isVisible());
        // performIdentifierAction returns true when the item was handled, which here starts the
        // editor picked up by follow.
        assertTrue(detail.toolbar.getMenu().performIdentifierAction(R.id.action_edit, 0));

        PublishBoardContentActivity editor = follow(PublishBoardContentActivity.class);
        EditText titleField = editor.findViewById(R.id.fragment_board_publish_title);
        assertEquals("A picture", titleField.getText().toString());
        // the body came back as blocks: text, the image, an empty field to type on
        assertEquals(3, blocks(editor).getChildCount());
        // The first paragraph comes back as plain text, without its <p> tags.
        assertEquals("A sunny colour.", ((EditText) blocks(editor).getChildAt(0)).getText().toString());
        assertTrue(blocks(editor).getChildAt(1) instanceof SimpleDraweeView);
        type(titleField, "A picture, edited");
        type((EditText) blocks(editor).getChildAt(0), "A sunny colour, brighter now.");
        commit(editor);
        assertEquals("更新成功", toast());
        synchronized (Backend.forum()) {
            assertEquals("A picture, edited", picture.title);
            // The new body keeps the HTML layout: the edited paragraph, a newline, then a figure
            // whose img src is the unchanged cover URL.
            assertTrue(picture.body, picture.body.startsWith("<p>A sunny colour, brighter now.</p>\n<figure><img src=\"" + cover + "\""));
            assertEquals(cover, picture.attachmentUrl);
            // Exactly one topic's title starts with "A picture", so the edit replaced the topic
            // instead of adding one.
            assertEquals(1, Backend.forum().topics.values().stream().filter(t -> t.title.startsWith("A picture")).count());
        }
        // the open topic shows the new title once, with its replies once
        await("refreshed", () -> row(list, 0) != null && title(row(list, 0)).equals("A picture, edited")
                && list.getAdapter().getItemCount() == 14);
    }

    /** A topic with a video and a line break written "<br/>" comes back whole into the editor. */
    @Test
    public void editKeepsVideoAndLineBreaks() {
        Forum.Topic picture = topicTitled("A picture");
        synchronized (Backend.forum()) {
            // A paragraph with a self-closed <br/>, an iframe with a video URL and a second
            // paragraph, all set under the lock before the detail loads.
            picture.body = "<p>One<br/>two</p>\n<iframe src=\"https://video.example.com/v/2\" width=\"600\" height=\"450\"></iframe>\n<p>After</p>\n";
        }
        row(openBoard().findViewById(R.id.rv_new), 0).performClick();
        TopicDetailActivity detail = follow(TopicDetailActivity.class);
        await("menu", () -> detail.toolbar.getMenu().findItem(R.id.action_edit) != null
                && detail.toolbar.getMenu().findItem(R.id.action_edit).isVisible());
        assertTrue(detail.toolbar.getMenu().performIdentifierAction(R.id.action_edit, 0));
        PublishBoardContentActivity editor = follow(PublishBoardContentActivity.class);
        // Three blocks: the first holds the paragraph with <br/> turned into a newline, and the
        // second is a VideoEditText holding the iframe URL.
        assertEquals(3, blocks(editor).getChildCount());
        assertEquals("One\ntwo", ((EditText) blocks(editor).getChildAt(0)).getText().toString());
        assertTrue(blocks(editor).getChildAt(1) instanceof VideoEditText);
        assertEquals("https://video.example.com/v/2", ((EditText) blocks(editor).getChildAt(1)).getText().toString());
        // Committing without changes must write the iframe back with the same src.
        commit(editor);
        synchronized (Backend.forum()) {
            assertTrue(picture.body, picture.body.contains("<iframe src=\"https://video.example.com/v/2\""));
        }
    }
}
