package com.calmevel.hyrz.utils.eventbus;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers each posted event to the subscriptions registered for its class at the time of the post.
 * Nothing is kept for subscriptions registered later.
 */
public class EventBus {

    private static final EventBus defaultBus = new EventBus();

    private final List<Subscription<?>> subscriptions = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static EventBus getDefault() {
        return defaultBus;
    }

    /**
     * Registering the same subscription again changes nothing. A singleTask subscription replaces
     * the ones of the same class.
     */
    public void register(Subscription<?> subscription) {
        if (subscription.mode == Mode.singleTask) {
            for (Subscription<?> s : subscriptions) {
                if (s != subscription && s.getClass() == subscription.getClass()) {
                    subscriptions.remove(s);
                }
            }
        }
        ((CopyOnWriteArrayList<Subscription<?>>) subscriptions).addIfAbsent(subscription);
    }

    public void unregister(Subscription<?> subscription) {
        subscriptions.remove(subscription);
    }

    @SuppressWarnings("unchecked")
    public void post(final IEvent event) {
        for (final Subscription<?> s : subscriptions) {
            if (s.eventType != event.getClass()) {
                continue;
            }
            final Subscription<IEvent> subscription = (Subscription<IEvent>) s;
            Runnable deliver = new Runnable() {
                @Override
                public void run() {
                    // Skips a subscription unregistered since the post, e.g. by a destroyed screen.
                    if (subscriptions.contains(subscription)) {
                        subscription.handleMessage(event);
                    }
                }
            };
            if (s.handleType == HandleType.synchronous
                    || (s.handleType == HandleType.main && Looper.myLooper() == Looper.getMainLooper())) {
                deliver.run();
            } else if (s.handleType == HandleType.main) {
                mainHandler.post(deliver);
            } else {
                new Thread(deliver).start();
            }
        }
    }
}
