/*
 * Checks the notify tab's list, the tab bar's dot and the system notifications pushes raise. push
 * broadcasts a payload to the app's push receiver, shown reads what the NotificationManager's
 * shadow recorded, and held and replyId count and search the Forum under its monitor. The first
 * test has another user reply over REST, then pushes and checks the dot, the list, the
 * notification text and the reply screen a row opens. The second checks the disturb setting and a
 * push that is not JSON.
 */
package com.calmevel.hyrz.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.MyPushReceiver;
import com.calmevel.hyrz.model.home.ReviewReplyActivity;
import com.calmevel.hyrz.model.message.MessageFragment;
import com.calmevel.hyrz.model.message.NotificationItemViewHolder;
import com.calmevel.hyrz.utils.PreferencesStore;
import com.calmevel.hyrz.views.MainTabBar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import standin.Backend;
import standin.Forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationTest extends LettersTestBase {

    /** What the push service does with a push for this device. */
    static void push(String data) {
        // The JSON text goes in the extra key the receiver reads, under
        // MyPushReceiver.ACTION_PUSH.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(MyPushReceiver.ACTION_PUSH)
                .putExtra("com.avos.avoscloud.Data", data));
    }

    static List<Notification> shown() {
        NotificationManager m = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(m).getAllNotifications();
    }

    static String title(MessageFragment tab, int position) {
        // Assumes the row's holder is a NotificationItemViewHolder; another holder type throws.
        return ((NotificationItemViewHolder) row(list(tab), position)).title.getText().toString();
    }

    static int held(String userId) {
        synchronized (Backend.forum()) {
            int n = 0;
            for (Forum.Notification x : Backend.forum().notifications) {
                // Counts every Forum notification addressed to this user, whatever its kind.
                n += x.userId.equals(userId) ? 1 : 0;
            }
            return n;
        }
    }

    static String replyId(String body) {
        synchronized (Backend.forum()) {
            for (Forum.Reply r : Backend.forum().replies.values()) {
                // The first reply with exactly this body wins; null when there is none.
                if (body.equals(r.body)) {
                    return r.id;
                }
            }
            return null;
        }
    }

    @Test
    public void listOpensTargetsAndPushesRefreshIt() throws Exception {
        MainTabBar bar = startHome(Forum.USER_PHONE).findViewById(R.id.main_tab_bar);
        assertEquals(View.VISIBLE, bar.noti_layout.getVisibility());
        MessageFragment tab = openNotifyTab();
        int before = held(Forum.USER_ID);
        // The list shows one item more than the user's stored notifications, e.g. 3 held gives 4
        // items.
        await("the notifications held", () -> list(tab).getAdapter().getItemCount() == before + 1);

        // bob replies to alice's topic; the push service then delivers the push
        String topic;
        synchronized (Backend.forum()) {
            // Takes whichever topic the topics map yields first.
            topic = Backend.forum().topics.values().iterator().next().id;
        }
        // In a form body "+" decodes to a space, so the stored reply body is the text replyId
        // later searches for.
        rest(Forum.BOB_PHONE, "POST", "/v1/topics/" + topic + "/replies", "body=Nice+to+meet+you");
        // Leaves the notify tab before the push, so the dot can show.
        assertTrue(bar.home.performClick());
        push("{\"alert\":\"bob replied to your topic\",\"extras\":{\"topic_id\":\"" + topic + "\",\"type\":\"reply\"}}");
        await("tab dot", () -> bar.noti_tag.getVisibility() == View.VISIBLE);
        // The list grows by one more as the new reply notification is loaded, and it becomes row
        // 0.
        await("list reloaded", () -> list(tab).getAdapter().getItemCount() == before + 2);
        assertEquals("bob 回复了你的话题", title(tab, 0));
        assertEquals(1, shown().size());
        assertEquals("bob replied to your topic",
                shown().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // opening the tab clears the dot; the row opens the reply it tells of
        assertTrue(bar.notify.performClick());
        // Opening the tab hides the dot again.
        assertEquals(View.GONE, bar.noti_tag.getVisibility());
        row(list(tab), 0).itemView.performClick();
        ReviewReplyActivity reply = follow(ReviewReplyActivity.class);
        assertEquals(replyId("Nice to meet you"), reply.getIntent().getStringExtra("intent_replie_id"));
    }

    @Test
    public void quietHoursAndBadPushesShowNoNotification() throws Exception {
        MainTabBar bar = startHome(Forum.USER_PHONE).findViewById(R.id.main_tab_bar);
        // With disturb on, the push still raises the dot but posts no notification.
        PreferencesStore.getInstance().saveIsDisturb(true);
        push("{\"alert\":\"quiet please\"}");
        await("tab dot", () -> bar.noti_tag.getVisibility() == View.VISIBLE);
        assertEquals(0, shown().size());

        PreferencesStore.getInstance().saveIsDisturb(false);
        assertTrue(bar.notify.performClick());
        assertEquals(View.GONE, bar.noti_tag.getVisibility());
        push("not json");
        // Runs queued main-looper work so the push that is not JSON has been handled before the
        // count is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(0, shown().size());
    }
}
