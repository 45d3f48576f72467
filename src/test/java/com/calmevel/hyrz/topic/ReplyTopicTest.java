/*
 * Replies to a topic from its detail screen. An empty send is refused with a toast, and a mention
 * is picked through AtChooseActivity after a search. The stored body, the new last floor and the
 * cleared box are then checked. A guest's send leads to the login screen, and a closed topic
 * refuses the reply. newestReply, taken before each send, is the baseline for telling whether
 * anything was stored.
 */
package com.calmevel.hyrz.topic;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.model.home.TopicDetailActivity;
import com.calmevel.hyrz.model.my.LoginHomeActivity;

import org.junit.Test;

import standin.Backend;
import standin.Forum;

import static org.junit.Assert.*;

/** J13: reply to a topic, with a mention picked in AtChooseActivity. */
public class ReplyTopicTest extends TopicTestBase {

    @Test
    public void replyWithMention() {
        logIn(Forum.BOB_PHONE);
        TopicDetailActivity detail = openFromHome("Welcome to the forum");
        RecyclerView rv = replies(detail);
        // Compared by identity; newestReply is the last value the replies map yields.
        Forum.Reply before = newestReply();

        // an empty reply is refused
        click(detail, R.id.publish_reply_send);
        toasted(R.string.input_null);
        // The same object means nothing was stored.
        assertEquals(before, newestReply());

        EditText box = detail.findViewById(R.id.publish_reply);
        box.setText("Thanks @");
        // The topic's box sends tag 3; searching "ali" waits for the list to reach 2 rows, with
        // alice first.
        chooseUser(3, "ali", "alice");
        await("mention added", () -> box.getText().toString().equals("Thanks @alice "));
        box.append("for the welcome");
        click(detail, R.id.publish_reply_send);
        await("reply stored", () -> newestReply() != before);
        Forum.Reply reply = newestReply();
        assertEquals(topic("Welcome to the forum").id, reply.topicId);
        assertEquals(Forum.BOB_ID, reply.userId);
        assertNull(reply.parentId);
        // The space typed before "@" is kept and another comes with the mention, so "Thanks @alice
        // for the welcome" is stored with two spaces after "Thanks".
        assertEquals("Thanks  @[" + Forum.USER_ID + ":alice] for the welcome", reply.body);
        // the new floor shows at the end of the list and the box is cleared
        await("reply shown", () -> shows(row(rv, rv.getAdapter().getItemCount() - 2), "Thanks  @alice for the welcome"));
        assertEquals("", box.getText().toString());
    }

    @Test
    public void replyNeedsLoginAndAnOpenTopic() {
        TopicDetailActivity guest = openFromHome("Board rules");
        ((EditText) guest.findViewById(R.id.publish_reply)).setText("hello");
        click(guest, R.id.publish_reply_send);
        // A guest's send opens login instead of posting.
        follow(LoginHomeActivity.class);

        logIn(Forum.BOB_PHONE);
        Forum.Reply before = newestReply();
        synchronized (Backend.forum()) {
            // The topic is closed under the forum lock before it is opened.
            topic("Board rules").closed = true;
        }
        TopicDetailActivity detail = openFromHome("Board rules");
        ((EditText) detail.findViewById(R.id.publish_reply)).setText("too late");
        click(detail, R.id.publish_reply_send);
        toasted(R.string.topic_was_closed);
        assertEquals(before, newestReply());
    }
}
