package com.calmevel.hyrz.home;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import standin.Backend;
import standin.Forum;
import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reading lists the way a user sees them: scroll a row into view, read its texts. */
public final class Rows {

    private Rows() {
    }

    public static RecyclerView list(View root, int id) {
        return (RecyclerView) root.findViewById(id);
    }

    /** Waits for the list to be on screen (a tab's fragment is added a moment after the tap). */
    public static RecyclerView list(Activity activity, int id) {
        assertTrue("no list " + id, Host.await(() -> activity.findViewById(id) != null, 5000));
        return (RecyclerView) activity.findViewById(id);
    }

    public static int count(RecyclerView rv) {
        return rv == null || rv.getAdapter() == null ? -1 : rv.getAdapter().getItemCount();
    }

    /** Waits until the list holds exactly n rows. */
    public static void awaitCount(RecyclerView rv, int n) {
        assertTrue("list has " + count(rv) + " rows, expected " + n, Host.await(() -> count(rv) == n, 10000));
    }

    public static String text(TextView view) {
        return view.getText().toString();
    }

    /** The next activity the app asked for, left for follow() (null when none). */
    public static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    /** Takes the next activity the app asked for off the queue (null when none). */
    public static Intent take() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The backend's id of the topic with this title. */
    public static String topicId(String title) {
        synchronized (Backend.forum()) {
            for (Forum.Topic t : Backend.forum().topics.values()) {
                if (t.title.equals(title)) {
                    return t.id;
                }
            }
        }
        throw new AssertionError("no topic " + title);
    }

    /** The backend's id of the board with this name. */
    public static String boardId(String name) {
        synchronized (Backend.forum()) {
            for (Forum.Board b : Backend.forum().boards.values()) {
                if (b.name.equals(name)) {
                    return b.id;
                }
            }
        }
        throw new AssertionError("no board " + name);
    }

    /** Takes the next activity the app asked for and checks its class. */
    public static Intent opened(Class<?> type) {
        Intent intent = take();
        assertTrue("nothing opened, expected " + type.getSimpleName(), intent != null);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
