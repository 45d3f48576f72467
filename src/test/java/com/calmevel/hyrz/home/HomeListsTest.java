/*
 * Checks the home latest and latest-replied tabs, including paging by scrolling. Topics are added
 * to the backend with set times before launch, and the expected order is rebuilt from the backend
 * data. Rows are read at even positions because each topic row is followed by another row. The
 * last test adds a topic after page one is shown, to check that page two does not repeat a topic.
 */
package com.calmevel.hyrz.home;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.calmevel.hyrz.JobTestBase;
import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.HomeActivity;
import com.calmevel.hyrz.model.home.TopicDetailActivity;
import com.calmevel.hyrz.model.viewholder.TopicViewHolder;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import standin.Backend;
import standin.Forum;

import static com.calmevel.hyrz.home.Rows.awaitCount;
import static com.calmevel.hyrz.home.Rows.boardId;
import static com.calmevel.hyrz.home.Rows.list;
import static com.calmevel.hyrz.home.Rows.opened;
import static com.calmevel.hyrz.home.Rows.text;
import static com.calmevel.hyrz.home.Rows.topicId;
import static org.junit.Assert.assertEquals;

public class HomeListsTest extends JobTestBase {

    /** J3: the latest tab shows ten topics, and scrolling to the end loads the next page. */
    @Test
    public void latestTopicsPageOnScroll() {
        List<String> newest = new ArrayList<>();
        synchronized (Backend.forum()) {
            for (int i = 1; i <= 12; i++) {
                Forum.Topic t = new Forum.Topic();
                t.id = "x" + i;
                // Topic i is i minutes old, so Topic 1 is the newest of the twelve added.
                t.ms = System.currentTimeMillis() - i * 60000L;
                t.boardId = boardId("Tech");
                t.userId = Forum.BOB_ID;
                t.title = "Topic " + i;
                t.body = "<p>" + i + "</p>";
                Backend.forum().topics.put(t.id, t);
            }
            List<Forum.Topic> all = new ArrayList<>(Backend.forum().topics.values());
            // The expected order is every backend topic, the seeded ones included, newest first by
            // ms.
            all.sort((x, y) -> Long.compare(y.ms, x.ms));
            for (Forum.Topic t : all) {
                newest.add(t.title);
            }
        }
        HomeActivity home = launch(HomeActivity.class, null);
        click(home, R.id.tab_slider_new);
        RecyclerView rv = list(home, R.id.rv_new);
        // 21 rows is one page: ten topics, a row after each, and one last row. Scrolling to 20
        // reaches the end and loads the rest. 33 = 16 topics × 2 + 1.
        awaitCount(rv, 21);
        rv.smoothScrollToPosition(20);
        awaitCount(rv, 33);

        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 32; i += 2) {
            shown.add(text(((TopicViewHolder) holder(rv, i)).title));
        }
        assertEquals(newest, shown);
        // Position 30 is the sixteenth and oldest topic.
        holder(rv, 30).itemView.performClick();
        assertEquals(topicId("Welcome to the forum"), opened(TopicDetailActivity.class).getStringExtra("intent_topic_id"));
    }

    /** J4: the reply tab is the pager's third page, with the most recently replied topics first. */
    @Test
    public void replyTabShowsLatestRepliedTopics() {
        HomeActivity home = launch(HomeActivity.class, null);
        click(home, R.id.tab_slider_reply);
        // The reply tab is the pager's page at index 2.
        assertEquals(2, ((ViewPager) home.findViewById(R.id.tab_slider_view_page)).getCurrentItem());
        assertEquals(home.getResources().getColor(R.color.focus), ((TextView) home.findViewById(R.id.tab_slider_reply)).getCurrentTextColor());
        RecyclerView rv = list(home, R.id.rv_reply);
        awaitCount(rv, 9);

        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 8; i += 2) {
            shown.add(text(((TopicViewHolder) holder(rv, i)).title));
        }
        assertEquals("[Board rules, Welcome to the forum, A picture, Weekend plans]", shown.toString());
        synchronized (Backend.forum()) {
            Forum.Reply last = null;
            for (Forum.Reply r : Backend.forum().replies.values()) {
                // Keeps the reply with the largest ms; on a tie the one met first stays.
                last = last == null || r.ms > last.ms ? r : last;
            }
            assertEquals(topicId("Board rules"), last.topicId);
        }
        holder(rv, 0).itemView.performClick();
        assertEquals(topicId("Board rules"), opened(TopicDetailActivity.class).getStringExtra("intent_topic_id"));
    }

    /** J3, J4: a topic posted while page one is shown pushes one shown topic onto page two; it is not listed twice. */
    @Test
    public void secondPageSkipsTopicsAlreadyShown() {
        for (int i = 1; i <= 12; i++) {
            // Twelve topics, one to twelve minutes old, added before the home screen loads page
            // one.
            addTopic(i, System.currentTimeMillis() - i * 60000L);
        }
        HomeActivity home = launch(HomeActivity.class, null);
        awaitCount(list(home, R.id.rv_new), 21);
        awaitCount(list(home, R.id.rv_reply), 21);
        // Topic 0 is dated a minute ahead, so it arrives only after page one of both lists is
        // already shown.
        addTopic(0, System.currentTimeMillis() + 60000L);
        // 17 topics: page two holds 7, the first of them already shown on page one
        for (int page = 1; page <= 2; page++) {
            ((ViewPager) home.findViewById(R.id.tab_slider_view_page)).setCurrentItem(page, false);
            RecyclerView rv = list(home, page == 1 ? R.id.rv_new : R.id.rv_reply);
            rv.smoothScrollToPosition(20);
            // 17 topics: page one showed 10 (rows 0 to 19 plus the last row). Page two brings 7,
            // but its first repeats a shown topic, so 6 × 2 rows are added to make 33; a repeat
            // shown again would make 35.
            awaitCount(rv, 21 + 6 * 2);
        }
    }

    /**
     * Adds topic "x"+i, titled "Topic "+i, on Tech by Bob at time ms. It holds the forum lock so
     * the edit does not interleave with other reads.
     */
    private static void addTopic(int i, long ms) {
        synchronized (Backend.forum()) {
            Forum.Topic t = new Forum.Topic();
            t.id = "x" + i;
            t.ms = ms;
            t.boardId = boardId("Tech");
            t.userId = Forum.BOB_ID;
            t.title = "Topic " + i;
            t.body = "<p>" + i + "</p>";
            Backend.forum().topics.put(t.id, t);
        }
    }
}
