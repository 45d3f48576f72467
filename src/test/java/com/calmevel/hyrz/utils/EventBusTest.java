/*
 * Checks the app's EventBus. A post made on a worker thread reaches its subscriber on the main
 * looper, and only subscriptions for the posted event type receive it. A subscription registered
 * twice gets one delivery, and one unregistered between the post and the delivery gets nothing.
 */
package com.calmevel.hyrz.utils;

import android.os.Looper;

import com.calmevel.hyrz.controller.LogoutEvent;
import com.calmevel.hyrz.controller.SearchEditEvent;
import com.calmevel.hyrz.utils.eventbus.EventBus;
import com.calmevel.hyrz.utils.eventbus.Subscription;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

    @Test
    public void eventsReachTheirSubscriptionsOnTheMainThread() throws Exception {
        Host.setUpDevice();
        List<String> got = new ArrayList<>();
        Subscription<SearchEditEvent> first = new Subscription<SearchEditEvent>() {
            @Override
            public void handleMessage(SearchEditEvent message) {
                // Records whether delivery ran on the main looper, so "true" in the expected entry
                // proves the thread hop.
                got.add((Looper.myLooper() == Looper.getMainLooper()) + " first " + message.text);
            }
        };
        Subscription<SearchEditEvent> second = new Subscription<SearchEditEvent>() {
            @Override
            public void handleMessage(SearchEditEvent message) {
                got.add("second " + message.text);
            }
        };
        Subscription<LogoutEvent> other = new Subscription<LogoutEvent>() {
            @Override
            public void handleMessage(LogoutEvent message) {
                got.add("logout");
            }
        };
        EventBus.getDefault().register(first);
        // Registering twice still yields a single entry in the expected list.
        EventBus.getDefault().register(first);
        EventBus.getDefault().register(second);
        EventBus.getDefault().register(other);
        Thread worker = new Thread(() -> EventBus.getDefault().post(new SearchEditEvent("a")));
        worker.start();
        // join makes sure the post has returned before second is unregistered.
        worker.join();
        // unregistered after the post, before delivery: it gets nothing
        EventBus.getDefault().unregister(second);
        // Waits up to 2000 ms for at least one entry; the exact list then rules out a second
        // delivery to first and anything for second or the LogoutEvent subscription.
        assertTrue(Host.await(() -> got.size() >= 1, 2000));
        assertEquals(List.of("true first a"), got);
    }
}
