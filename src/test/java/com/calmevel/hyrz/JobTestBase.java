package com.calmevel.hyrz;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calmevel.hyrz.network.handler.RequestLogic;
import com.calmevel.hyrz.network.koalahttp.KoalaGson;
import com.calmevel.hyrz.network.koalahttp.KoalaTaskListener;
import com.calmevel.hyrz.network.request.BaseRequest;
import com.calmevel.hyrz.network.response.SessionResponse;
import com.calmevel.hyrz.utils.PreferencesStore;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import standin.Backend;
import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh backend stand-in and a fresh app process state.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class JobTestBase {

    @Before
    public void freshBackendAndDevice() {
        Backend.start();
        Backend.reset();
        Host.setUpDevice();
    }

    @After
    public void settle() {
        Host.settle();
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    protected static void await(String what, BooleanSupplier condition) {
        assertTrue("timed out waiting for " + what, Host.await(condition, 10000));
    }

    /** Stores the session a login of this phone gets, as a login screen does. */
    protected static SessionResponse logIn(String phone) {
        SessionResponse session = KoalaGson.fromJson(SessionResponse.class, Backend.sessionJson(phone));
        PreferencesStore.getInstance().saveSession(session);
        return session;
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent == null ? new Intent() : intent).setup().get();
    }

    /** Takes the next activity the app started, checks its class and brings it up. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started, expected " + type.getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return launch(type, intent);
    }

    /** Scrolls the row at the adapter position into view and returns its holder. */
    @SuppressWarnings("unchecked")
    protected static <T extends RecyclerView.ViewHolder> T holder(RecyclerView list, int position) {
        list.scrollToPosition(position);
        await("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return (T) list.findViewHolderForAdapterPosition(position);
    }

    /** The text of the latest toast, once the main looper has run. */
    protected static String toast() {
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + id, view);
        assertTrue(view.performClick());
    }

    /**
     * Keeps the answer of a request; written as {@code new Answer<SomeResponse>() {}} so that the
     * app reads the response type from it, as from its own listeners.
     */
    protected abstract static class Answer<T> extends KoalaTaskListener<T> {
        public volatile T result;

        @Override
        protected void onResponse(T result) {
            this.result = result;
        }
    }

    /** Sends a request the way the app does (RequestLogic) and waits for its answer. */
    protected static <T> T send(BaseRequest request, Answer<T> answer) {
        new RequestLogic.Builder().setTaskId("test").setRequest(request).setListener(answer).build().execute();
        await(request.url, () -> answer.result != null);
        return answer.result;
    }
}
