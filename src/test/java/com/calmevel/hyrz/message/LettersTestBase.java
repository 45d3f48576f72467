/*
 * Drives a logged-in user's notify tab and private chats in a Robolectric HomeActivity, while
 * other users act through the Backend's HTTP API and tests read the Backend's Forum directly.
 * startHome must run first, because it sets the home controller that openNotifyTab, openChatList,
 * fragment and openChat all read. Navigation runs from the tab bar to the notify tab, through the
 * toolbar's private-chat action to the chat list, then from a row to a PrivateLetterActivity. row
 * forces a layout so list holders exist before a tap, pickPhoto answers the gallery request with a
 * generated PNG, and the Forum readers hold the Forum's monitor while they copy data out.
 */
package com.calmevel.hyrz.message;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.calmevel.hyrz.JobTestBase;
import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.HomeActivity;
import com.calmevel.hyrz.model.message.ChatFragment;
import com.calmevel.hyrz.model.message.MessageFragment;
import com.calmevel.hyrz.model.message.PrivateLetterActivity;
import com.calmevel.hyrz.model.message.PrivateLetterFragment;
import com.calmevel.hyrz.views.MainTabBar;
import com.calmevel.hyrz.views.MyToolbar;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import standin.Backend;
import standin.Host;
import standin.Forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The notify tab and chats of a user who starts logged in, plus a second user on the REST API. */
abstract class LettersTestBase extends JobTestBase {

    /**
     * Controller of the HomeActivity built by startHome; null before that, and openChat takes it
     * to the stopped state.
     */
    ActivityController<HomeActivity> home;

    /** Logs the phone in and starts HomeActivity; returns once its socket listens. */
    HomeActivity startHome(String phone) {
        // The user's id names the per-user channel the app's socket subscribes to.
        String id = logIn(phone).id;
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        // Setup alone does not mean the socket is connected, so this waits until the Backend
        // itself lists the user's channel as subscribed.
        await("socket", () -> Backend.subscribed("/users/" + id));
        // and the conversations and history fetched on connect are stored
        Host.settle();
        return home.get();
    }

    MessageFragment openNotifyTab() {
        MainTabBar bar = home.get().findViewById(R.id.main_tab_bar);
        // performClick returns true only when a click listener ran, so a tab button with no
        // listener fails here.
        assertTrue(bar.notify.performClick());
        return fragment(MessageFragment.class);
    }

    ChatFragment openChatList() {
        MyToolbar toolbar = openNotifyTab().getView().findViewById(R.id.toolbar);
        // The menu action must report itself handled, after which the chat list appears as a
        // fragment of HomeActivity.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_private_chat, 0));
        return fragment(ChatFragment.class);
    }

    <T extends Fragment> T fragment(Class<T> type) {
        // Fragments are found by a tag equal to their class's full name, and the wait also needs
        // the view, because callers use getView() right away.
        await(type.getSimpleName(), () -> {
            Fragment f = home.get().getSupportFragmentManager().findFragmentByTag(type.getName());
            return f != null && f.getView() != null;
        });
        // The cast throws if the tag holds a fragment of another type.
        return type.cast(home.get().getSupportFragmentManager().findFragmentByTag(type.getName()));
    }

    /** Taps a chat list row; the chat covers HomeActivity, which stops as on a phone. */
    PrivateLetterActivity openChat(ChatFragment list, int position) {
        row(list(list), position).itemView.performClick();
        PrivateLetterActivity chat = follow(PrivateLetterActivity.class);
        // Pause must come before stop, as in Android's lifecycle, leaving HomeActivity as it is
        // behind a full-screen activity.
        home.pause().stop();
        return chat;
    }

    static RecyclerView list(Fragment f) {
        // The notify tab and the chat list share this RecyclerView id, so list serves both
        // fragments.
        return f.getView().findViewById(R.id.fragment_notification_rv);
    }

    static PrivateLetterFragment letters(PrivateLetterActivity chat) {
        // Gives null when no fragment carries that tag.
        return (PrivateLetterFragment) chat.getSupportFragmentManager()
                .findFragmentByTag(PrivateLetterFragment.class.getName());
    }

    static RecyclerView.ViewHolder row(RecyclerView rv, int position) {
        await("row " + position, () -> {
            // A MeasureSpec of 0 is UNSPECIFIED with size 0, and the layout call then gives the
            // list a 1080×1920 area to bind holders in; both run on each poll, so rows added since
            // the last pass get bound.
            rv.measure(0, 0);
            rv.layout(0, 0, 1080, 1920);
            return rv.findViewHolderForAdapterPosition(position) != null;
        });
        return rv.findViewHolderForAdapterPosition(position);
    }

    /** The user opens the attachment panel and picks a photo; the gallery hands back its file. */
    static void pickPhoto(PrivateLetterActivity chat, int w, int h) throws Exception {
        // The pick-photo entry sits in the attachment panel, so layout_send is tapped first.
        click(chat, R.id.layout_send);
        click(chat, R.id.layout_pick_photo);
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Writes an all-red w×h PNG into the public Pictures folder; pickPhoto(chat, 200, 100)
        // gives a 200×100 picture.
        File picked = write(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "picked.png"), png(w, h, Color.RED));
        // Delivers RESULT_OK under the pick request's code, with the file's Uri as data, as a
        // gallery would.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    /** A REST call as the user with this phone (another device); returns the JSON answer. */
    static JsonObject rest(String phone, String method, String path, String form) throws Exception {
        // Takes access_token.token from the phone's session JSON; a session without that object
        // throws.
        String token = new JsonParser().parse(Backend.sessionJson(phone)).getAsJsonObject()
                .getAsJsonObject("access_token").get("token").getAsString();
        // The path is appended to BASE_URL + "/api", so "/v1/topics/7/replies" goes to
        // BASE_URL/api/v1/topics/7/replies.
        HttpURLConnection c = (HttpURLConnection) new URL(Backend.BASE_URL + "/api" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + token);
        // Only a non-null form sends a body, URL-encoded as UTF-8.
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode sends the request; any status but 200 fails the test with the path as
        // message.
        assertEquals(path, 200, c.getResponseCode());
        // The \A delimiter makes the Scanner return the whole body as one token; an empty body
        // gives an empty JsonObject, and a body that is not a JSON object throws.
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? new JsonParser().parse(s.next()).getAsJsonObject() : new JsonObject();
        }
    }

    /** The other user sends a letter to the user with this id. */
    static void letter(String fromPhone, String toId, String form) throws Exception {
        // The conversation path is "D" plus the recipient id, so toId "7" posts to
        // /v1/conversations/D7/messages.
        rest(fromPhone, "POST", "/v1/conversations/D" + toId + "/messages", form);
    }

    static byte[] png(int w, int h, int colour) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 has no effect.
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static File write(File file, byte[] data) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    /** The stored object a chat attachment key names (every user's message dir is the same). */
    static byte[] object(String key) {
        // Holds the Forum's monitor while reading, like the other Forum reads in these tests.
        synchronized (Backend.forum()) {
            // Objects are keyed BUCKET_HOST/MESSAGE_DIR/key; null when nothing is stored under
            // that key.
            Forum.Blob b = Backend.forum().objects.get(Forum.BUCKET_HOST + "/" + Forum.MESSAGE_DIR + "/" + key);
            return b == null ? null : b.data;
        }
    }

    /** Messages between two users on the backend, oldest first. */
    static List<Forum.Message> messages(String x, String y) {
        synchronized (Backend.forum()) {
            for (Forum.Conversation c : Backend.forum().conversations) {
                // A conversation matches whichever of its two sides holds x.
                if ((c.a.equals(x) && c.b.equals(y)) || (c.a.equals(y) && c.b.equals(x))) {
                    // The first matching conversation wins, and its messages are copied, so
                    // messages the Backend adds later leave the caller's list unchanged.
                    return new ArrayList<>(c.messages);
                }
            }
            // With no conversation yet, the result is an empty list, not null.
            return new ArrayList<>();
        }
    }
}
