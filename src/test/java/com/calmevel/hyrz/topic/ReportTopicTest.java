/*
 * Reports a topic from the detail screen's toolbar menu. First it uses the listed reason at index
 * 2, which is stored as "fraud" with no text. Then it uses "other", which needs typed text in
 * OtherReportActivity and refuses an empty one. lastReport(n) waits for exactly n stored reports,
 * so reaching 2 also shows that the refused empty text stored nothing.
 */
package com.calmevel.hyrz.topic;

import android.widget.EditText;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.model.home.OtherReportActivity;
import com.calmevel.hyrz.model.home.TopicDetailActivity;

import org.junit.Test;

import standin.Forum;

import static org.junit.Assert.*;

/** J20: report a topic for a listed reason, and for "other" with a text. */
public class ReportTopicTest extends TopicTestBase {

    @Test
    public void reportTopic() {
        logIn(Forum.BOB_PHONE);
        String welcome = topic("Welcome to the forum").id;
        TopicDetailActivity detail = openFromHome("Welcome to the forum");

        menu(detail, R.id.action_report);
        chooseReason(2);
        Forum.Report fraud = lastReport(1);
        assertEquals("Topic", fraud.type);
        assertEquals(welcome, fraud.targetId);
        assertEquals("fraud", fraud.reason);
        assertEquals(Forum.BOB_ID, fraud.userId);
        assertNull(fraud.textReason);
        toasted(R.string.repost_success);

        menu(detail, R.id.action_report);
        chooseReason(3);
        OtherReportActivity other = follow(OtherReportActivity.class);
        // an empty reason is refused
        menu(other, R.id.action_commit);
        toasted(R.string.input_null);
        ((EditText) other.findViewById(R.id.publish_report)).setText("Copied from another forum");
        menu(other, R.id.action_commit);
        Forum.Report text = lastReport(2);
        assertEquals("Topic", text.type);
        assertEquals(welcome, text.targetId);
        assertEquals("other", text.reason);
        assertEquals("Copied from another forum", text.textReason);
        // The text screen finishes only after a successful commit.
        await("closed", other::isFinishing);
    }
}
