/*
 * Drives the topic screen from end to end under Robolectric. It seeds the forum model with a body
 * that holds a topic link, a mention and an image, adds extra replies, and opens the topic from
 * the home list. It then checks the first page of rows, the rendered body, loading of the second
 * page, the view count, and what each link and image tap opens. All seeding happens under the
 * Backend.forum() monitor, which the TopicTestBase helpers also lock before reading. A second test
 * rebuilds the activity from the same intent and counts TopicDetailFragment instances after
 * recreation.
 */
package com.calmevel.hyrz.topic;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.model.home.TopicDetailActivity;
import com.calmevel.hyrz.model.home.TopicDetailFragment;
import com.calmevel.hyrz.model.home.TopicLoadImageActivity;
import com.calmevel.hyrz.model.home.WebViewActivity;
import com.calmevel.hyrz.model.my.MyProfileActivity;
import com.calmevel.hyrz.views.MoreWebView;

import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Backend;
import standin.Forum;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J9: read a topic, its replies with their first child replies, further pages, and the body's links. */
public class ReadTopicTest extends TopicTestBase {

    /**
     * The same string goes into the body's img tag and into the clickImg call, so the final extra
     * check compares like with like.
     */
    private static final String COVER = "https://" + Forum.BUCKET_HOST + "/seed/images/cover.png.jpg";

    @Test
    public void readTopicWithRepliesPagesAndLinks() throws Exception {
        // The welcome topic is kept as the model object so its body, floors counter and views can
        // be changed and read directly; for the rules topic only the id is needed, to build the
        // link.
        Forum.Topic welcome = topic("Welcome to the forum");
        String rules = topic("Board rules").id;
        // Writes to the model happen under the same monitor the read helpers take, so a read never
        // sees a reply half built.
        synchronized (Backend.forum()) {
            welcome.body = "<p>Hello everyone! Read <a href=\"" + Backend.BASE_URL + "/post/" + rules + "\">the rules</a>,"
                    + " <a href=\"http://@[" + Forum.USER_ID + ":alice]\">@[" + Forum.USER_ID + ":alice]</a></p>"
                    + "<figure><img src=\"" + COVER + "\" width=\"320\" height=\"160\"></figure>";
            // 13 floors in all: one page of 10, then 3 more
            for (int i = 3; i <= 13; i++) {
                Forum.Reply r = new Forum.Reply();
                r.id = "r" + i;
                // Each reply is stamped i minutes after the topic, so r13 is the latest.
                r.ms = welcome.ms + i * 60000L;
                r.topicId = welcome.id;
                r.userId = Forum.BOB_ID;
                r.body = "Reply number " + i;
                // Pre-incrementing the topic's floors counter gives each of the 11 added replies
                // the next floor number after those already seeded.
                r.floorNo = String.valueOf(++welcome.floors);
                Backend.forum().replies.put(r.id, r);
            }
        }
        TopicDetailActivity detail = openFromHome("Welcome to the forum");
        RecyclerView rv = replies(detail);
        // The placeholder stays up until the body's WebView reports a size; pageRendered is what
        // makes it go.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.placeholader).getVisibility());
        assertTrue(shows(row(rv, 0), "Welcome to the forum") && shows(row(rv, 0), "alice"));
        View first = row(rv, 3);
        assertTrue(shows(first, "Welcome aboard!") && shows(first, "Thanks @admin"));
        // Three rows come before the floors (row 1 is the body WebView and row 3 the first floor),
        // then the first page of 10 floors, then one row after them.
        assertEquals(3 + 10 + 1, rv.getAdapter().getItemCount());

        MoreWebView web = pageRendered(detail);
        // This is the HTML the shadow recorded from loadDataWithBaseURL; the href scan below runs
        // over this string.
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("Hello everyone!"));

        // scrolling to the end loads the next page
        await("second page", () -> {
            // scrolled again while it comes to rest short of the end (the body's height may change)
            LinearLayoutManager layout = (LinearLayoutManager) rv.getLayoutManager();
            // A new scroll is issued only when the list is idle and the last row is not yet
            // visible, so a scroll already in flight is not restarted on every poll.
            if (rv.getScrollState() == RecyclerView.SCROLL_STATE_IDLE
                    && layout.findLastVisibleItemPosition() < rv.getAdapter().getItemCount() - 1) {
                rv.smoothScrollToPosition(rv.getAdapter().getItemCount() - 1);
            }
            // Done at 3 + 13 + 1 rows, once the 3 floors of the second page have joined the first
            // 10.
            return rv.getAdapter().getItemCount() == 3 + 13 + 1;
        });
        // The 13th floor sits at 3 + 12 = 15, the last floor row.
        assertTrue(shows(row(rv, 15), "Reply number 13"));
        synchronized (Backend.forum()) {
            // Exactly one view is counted on the server, even though a second page was fetched.
            assertEquals(1, welcome.views);
        }

        // the engine hands each tapped link to the client as a canonical URL
        Matcher href = Pattern.compile("href=\"([^\"]*)\"").matcher(page);
        assertTrue(href.find());
        tapLink(web, href.group(1));
        WebViewActivity browser = follow(WebViewActivity.class);
        WebView loaded = browser.findViewById(R.id.webview);
        // The in-app browser loads exactly the rules topic's /post/ URL.
        assertEquals(Backend.BASE_URL + "/post/" + rules, shadowOf(loaded).getLastLoadedUrl());

        assertTrue(href.find());
        tapLink(web, href.group(1));
        // The mention link opens the profile by the name taken from its @[id:name] form.
        assertEquals("alice", follow(MyProfileActivity.class).getIntent().getStringExtra("intent_userName"));

        // the page's script calls handler.clickImg(src, width, height) on an image tap
        Object js = shadowOf(web).getJavascriptInterface("handler");
        // getDeclaredMethod together with setAccessible reaches clickImg whatever its access
        // modifier.
        Method click = js.getClass().getDeclaredMethod("clickImg", String.class, String.class, String.class);
        click.setAccessible(true);
        // Width and height are passed as strings, as the script passes them.
        click.invoke(js, COVER, "320", "160");
        TopicLoadImageActivity image = follow(TopicLoadImageActivity.class);
        assertEquals(COVER, image.getIntent().getStringExtra("intent_img_click"));
        // sized from the page's numbers before the picture arrives
        assertEquals(2f, ((SimpleDraweeView) image.findViewById(R.id.topic_image)).getAspectRatio(), 0.01f);
    }

    private static void tapLink(WebView web, String href) {
        String url = href.matches("https?://[^/]*") ? href + "/" : href;
        // A true result means the client took the URL itself instead of letting the WebView
        // navigate to it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
    }

    /** J9: the topic screen recreated (e.g. turned) holds one detail, not two. */
    @Test
    public void turnedTopicScreenKeepsOneDetail() {
        TopicDetailActivity detail = openFromHome("Board rules");
        // setup() runs create, start and resume; recreate() then destroys the activity and
        // rebuilds it from its saved state, as a configuration change would.
        TopicDetailActivity turned = Robolectric.buildActivity(TopicDetailActivity.class, detail.getIntent()).setup().recreate().get();
        // A count of two would mean a new fragment had been added on top of the one restored from
        // saved state.
        assertEquals(1, turned.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof TopicDetailFragment).count());
    }
}
