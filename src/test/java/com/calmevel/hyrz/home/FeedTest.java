/*
 * Checks the recommended home feed and the full hot-topics list against the backend forum. The
 * tests read fixed feed positions once the feed has 22 rows, tap rows and banners, and check the
 * intent or URL that results. Banner pages are located by their tag and their laid-out position.
 * The final test recreates the hot-topics screen to count its fragments.
 */
package com.calmevel.hyrz.home;

import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.calmevel.hyrz.JobTestBase;
import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.HomeActivity;
import com.calmevel.hyrz.model.boards.BoardContentActivity;
import com.calmevel.hyrz.model.home.TopicDetailActivity;
import com.calmevel.hyrz.model.home.TopicsContentActivity;
import com.calmevel.hyrz.model.home.TopicsContentFragment;
import com.calmevel.hyrz.model.home.WebViewActivity;
import com.calmevel.hyrz.model.viewholder.BoardViewHolder;
import com.calmevel.hyrz.model.viewholder.GalleryViewHolder;
import com.calmevel.hyrz.model.viewholder.NormalTitleViewHolder;
import com.calmevel.hyrz.model.viewholder.TopicViewHolder;
import com.calmevel.hyrz.network.response.model.Banner;
import com.facebook.drawee.backends.pipeline.Fresco;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.Backend;
import standin.Forum;

import static com.calmevel.hyrz.home.Rows.awaitCount;
import static com.calmevel.hyrz.home.Rows.boardId;
import static com.calmevel.hyrz.home.Rows.list;
import static com.calmevel.hyrz.home.Rows.opened;
import static com.calmevel.hyrz.home.Rows.text;
import static com.calmevel.hyrz.home.Rows.topicId;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class FeedTest extends JobTestBase {

    /** J2: banners, hot topics, special topics and each board's recommended topics, and where they lead. */
    @Test
    public void recommendedFeedShowsEverySectionAndOpensIt() {
        HomeActivity home = launch(HomeActivity.class, null);
        RecyclerView feed = list(home, R.id.rv_recommend);
        // gallery; hot title + 4 topics with spacers; special strip + spacer; per board: title, topics, spacer
        awaitCount(feed, 22);

        // The gallery row's ViewPager holds one child view per laid-out banner page.
        ViewPager pager = ((GalleryViewHolder) holder(feed, 0)).gallery.findViewById(R.id.recycler_gallery_view_pager);
        Map<String, View> banners = new HashMap<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Each pager child carries its Banner under the icc_rv_click tag. The map is keyed by
            // title, so two children with one title would collapse and fail the size check below.
            banners.put(((Banner) pager.getChildAt(i).getTag(R.id.icc_rv_click)).title, pager.getChildAt(i));
        }
        Forum.Banner web;
        synchronized (Backend.forum()) {
            assertEquals(Backend.forum().banners.size(), banners.size());
            // The third banner is the one whose url the web page must load.
            web = Backend.forum().banners.get(2);
        }
        // The tap is made only once this banner's image is in Fresco's bitmap memory cache.
        await("the banner image", () -> Fresco.getImagePipeline().isInBitmapMemoryCache(Uri.parse(web.image)));
        banners.get(web.title).performClick();
        WebViewActivity page = follow(WebViewActivity.class);
        WebView webView = page.findViewById(R.id.webview);
        // The WebView shadow records the last URL handed to the view.
        assertEquals(web.url, shadowOf(webView).getLastLoadedUrl());

        assertEquals(home.getString(R.string.hot_topic), text(((NormalTitleViewHolder) holder(feed, 1)).title));
        // Positions used here: 0 gallery, 1 hot title, 2 to 9 four hot topics with a row after
        // each, 10 special strip, 11 its spacer, 12 General's title, 13 its first topic.
        TopicViewHolder hot = holder(feed, 2);
        assertEquals("Welcome to the forum", text(hot.title));
        assertEquals("General", text(hot.board));
        hot.itemView.performClick();
        assertEquals(topicId("Welcome to the forum"), opened(TopicDetailActivity.class).getStringExtra("intent_topic_id"));

        ViewGroup strip = holder(feed, 10).itemView.findViewById(R.id.topic_item_hsv);
        // The strip holds one special topic, and tapping it opens the Life board.
        assertEquals(1, strip.getChildCount());
        strip.getChildAt(0).performClick();
        assertEquals(boardId("Life"), opened(BoardContentActivity.class).getStringExtra("intent_board_id"));

        NormalTitleViewHolder board = holder(feed, 12);
        assertEquals("General", text(board.title));
        assertEquals("A picture", text(((BoardViewHolder) holder(feed, 13)).title));
        // A board's title row opens that board.
        board.itemView.performClick();
        assertEquals(boardId("General"), opened(BoardContentActivity.class).getStringExtra("intent_board_id"));
    }

    /** J2: with two banners, the pages on either side of the one shown have a banner view too. */
    @Test
    public void twoBannersFillThePagesBesideTheShownOne() {
        synchronized (Backend.forum()) {
            // Removing the third banner leaves two.
            Backend.forum().banners.remove(2);
        }
        HomeActivity home = launch(HomeActivity.class, null);
        RecyclerView feed = list(home, R.id.rv_recommend);
        awaitCount(feed, 22);
        ViewPager pager = ((GalleryViewHolder) holder(feed, 0)).gallery.findViewById(R.id.recycler_gallery_view_pager);
        // a banner is laid out on the page shown and on the page on each side of it
        Set<Integer> pages = new HashSet<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Converts each child's position to a page offset from the one shown: (left − scrollX)
            // / width. With width 1080 and scrollX 1080, children at 0, 1080 and 2160 give −1, 0
            // and 1.
            pages.add((pager.getChildAt(i).getLeft() - pager.getScrollX()) / pager.getWidth());
        }
        // Pages −1, 0 and 1 must all be occupied, even though there are only two banners.
        assertEquals(new HashSet<>(Arrays.asList(-1, 0, 1)), pages);
    }

    /** J5: the hot title opens the full list, most replied first. */
    @Test
    public void hotTopicsListIsOrderedByReplies() {
        HomeActivity home = launch(HomeActivity.class, null);
        RecyclerView feed = list(home, R.id.rv_recommend);
        awaitCount(feed, 22);
        // Position 1 is the hot-topics title row.
        holder(feed, 1).itemView.performClick();
        TopicsContentActivity hot = follow(TopicsContentActivity.class);
        RecyclerView rv = list(hot, R.id.rv_recommend);
        // Nine rows: four topics at positions 0, 2, 4 and 6, a row after each, and one last row.
        awaitCount(rv, 9);

        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 8; i += 2) {
            shown.add(text(((TopicViewHolder) holder(rv, i)).title));
        }
        List<Integer> replies = new ArrayList<>();
        synchronized (Backend.forum()) {
            for (String title : shown) {
                int n = 0;
                for (Forum.Reply r : Backend.forum().replies.values()) {
                    // Counts a shown topic's replies by scanning every reply for that topic's id.
                    n += r.topicId.equals(topicId(title)) ? 1 : 0;
                }
                replies.add(n);
            }
        }
        assertEquals("[Welcome to the forum, Board rules, A picture, Weekend plans]", shown.toString());
        // Reply counts fall from the top: 3, then 1, then 0 and 0.
        assertEquals("[3, 1, 0, 0]", replies.toString());
        holder(rv, 2).itemView.performClick();
        assertEquals(topicId("Board rules"), opened(TopicDetailActivity.class).getStringExtra("intent_topic_id"));
    }

    /** J5: the full list recreated (e.g. the screen turned) holds one list, not two. */
    @Test
    public void turnedHotTopicsScreenKeepsOneList() {
        HomeActivity home = launch(HomeActivity.class, null);
        awaitCount(list(home, R.id.rv_recommend), 22);
        holder(list(home, R.id.rv_recommend), 1).itemView.performClick();
        TopicsContentActivity hot = follow(TopicsContentActivity.class);
        // A second activity is built from the same intent so that it can be recreated through its
        // controller.
        TopicsContentActivity turned = Robolectric.buildActivity(TopicsContentActivity.class, hot.getIntent()).setup().recreate().get();
        // Two TopicsContentFragment instances after recreation would mean the list had been added
        // twice.
        assertEquals(1, turned.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof TopicsContentFragment).count());
    }
}
