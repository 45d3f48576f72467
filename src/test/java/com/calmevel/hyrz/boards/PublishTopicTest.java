package com.calmevel.hyrz.boards;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calmevel.hyrz.JobTestBase;
import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.CheckInvitationActivity;
import com.calmevel.hyrz.controller.HomeActivity;
import com.calmevel.hyrz.model.boards.BoardContentActivity;
import com.calmevel.hyrz.model.boards.PublishBoardContentActivity;
import com.calmevel.hyrz.model.home.AtChooseActivity;
import com.calmevel.hyrz.views.LoadingDialog;
import com.calmevel.hyrz.views.VideoEditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Backend;
import standin.Forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PublishTopicTest extends JobTestBase {

    /** The home screen the last openBoard went through. */
    static HomeActivity home;

    /** From the launcher, logged in as alice, to the first board ("General"). */
    static BoardContentActivity openBoard() {
        logIn(Forum.USER_PHONE);
        launch(CheckInvitationActivity.class, null);
        home = follow(HomeActivity.class);
        click(home, R.id.boards);
        // the first row is a board once the list has loaded (before, it is the footer)
        await("boards", () -> row(home.findViewById(R.id.fragment_board_rv), 0) != null
                && row(home.findViewById(R.id.fragment_board_rv), 0).getTag(R.id.icc_rv_click_id) != null);
        row(home.findViewById(R.id.fragment_board_rv), 0).performClick();
        BoardContentActivity board = follow(BoardContentActivity.class);
        await("board topics", () -> row(board.findViewById(R.id.rv_new), 0) != null
                && row(board.findViewById(R.id.rv_new), 0).findViewById(R.id.board_item_title) != null);
        return board;
    }

    /** The item view at an adapter position, or null while the list does not show it. */
    static View row(View list, int position) {
        RecyclerView.ViewHolder holder = list == null ? null : ((RecyclerView) list).findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    static LinearLayout blocks(Activity editor) {
        return editor.findViewById(R.id.fragment_board_publish_rv);
    }

    /** Types into a field: the text, with the cursor after it. */
    static void type(EditText field, String text) {
        field.requestFocus();
        field.setText(text);
        field.setSelection(text.length());
    }

    static Forum.Topic topicTitled(String title) {
        synchronized (Backend.forum()) {
            for (Forum.Topic t : Backend.forum().topics.values()) {
                if (title.equals(t.title)) {
                    return t;
                }
            }
        }
        return null;
    }

    /** A camera-sized PNG of noise in the app's external files dir, as the picker returns it. */
    static String photo() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "sky.png");
        int w = 1600, h = 1200;
        int[] pixels = new int[w * h];
        Random random = new Random(7);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xFF000000 | random.nextInt(0x1000000);
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** Answers the editor's photo picker with this one photo. */
    static void pick(Activity editor, String path) {
        click(editor, R.id.activity_publish_topic_select_photo);
        Intent picker = shadowOf(editor).getNextStartedActivityForResult().intent;
        ArrayList<String> paths = new ArrayList<>();
        paths.add(path);
        shadowOf(editor).receiveResult(picker, 0x5521, new Intent().putExtra("intent_img_list_select", paths));
    }

    /**
     * Taps publish until the editor answers with its loading dialog (it does nothing until the
     * upload credentials are in), then waits for it to close.
     */
    static void commit(Activity editor) {
        await("sent", () -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            if (!(latest instanceof LoadingDialog && latest.isShowing()) && !editor.isFinishing()) {
                click(editor, R.id.toolbar_commit);
            }
            return editor.isFinishing();
        });
    }

    /** Presses backspace in a field, with the cursor where it stands. */
    static void backspace(EditText field) {
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
    }

    /** Picks bob in the user chooser that an "@" opened. */
    static void chooseBob() {
        AtChooseActivity at = follow(AtChooseActivity.class);
        ((EditText) at.findViewById(R.id.at_choose_edit)).setText("bob");
        View users = at.findViewById(R.id.search_list);
        await("bob found", () -> row(users, 0) != null && row(users, 0).findViewById(R.id.search_user_name) != null);
        row(users, 0).performClick();
    }

    /** The text of the latest toast, once the main looper has shown what was posted. */
    @Test
    public void publishesTopicWithImageVideoAndMention() throws Exception {
        BoardContentActivity board = openBoard();
        click(board, R.id.fragment_post_board_fab);
        PublishBoardContentActivity editor = follow(PublishBoardContentActivity.class);
        type(editor.findViewById(R.id.fragment_board_publish_title), "Sky photos");
        EditText body = (EditText) blocks(editor).getChildAt(0);
        type(body, "Look up, it's blue & @");
        AtChooseActivity at = follow(AtChooseActivity.class);
        ((EditText) at.findViewById(R.id.at_choose_edit)).setText("bob");
        View users = at.findViewById(R.id.search_list);
        await("bob found", () -> row(users, 0) != null && row(users, 0).findViewById(R.id.search_user_name) != null);
        assertEquals("bob", ((TextView) row(users, 0).findViewById(R.id.search_user_name)).getText().toString());
        row(users, 0).performClick();
        assertTrue(at.isFinishing());
        assertEquals("Look up, it's blue & @bob ", body.getText().toString());

        pick(editor, photo());
        await("image block", () -> blocks(editor).getChildCount() == 3 && blocks(editor).getChildAt(1) instanceof ImageView);
        click(editor, R.id.activity_publish_topic_select_video);
        Dialog dialog = ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_video_url)).setText("https://video.example.com/v/1");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(blocks(editor).getChildAt(3) instanceof VideoEditText);

        commit(editor);
        assertEquals("发布成功", toast());
        Forum.Topic t = topicTitled("Sky photos");
        Matcher img = Pattern.compile("<img src=\"https://(bucket\\.oss-test\\.aliyuncs\\.com/users/"
                + Forum.USER_ID + "/images/\\w+\\.jpg)\"").matcher(t.body);
        assertTrue(t.body, img.find());
        assertTrue(t.body, t.body.startsWith("<p>Look up, it's blue &amp; "));
        assertTrue(t.body, t.body.contains(">@[" + Forum.BOB_ID + ":bob]</a>"));
        assertTrue(t.body, t.body.contains("<iframe src=\"https://video.example.com/v/1\""));
        assertEquals("https://" + img.group(1), t.attachmentUrl);
        synchronized (Backend.forum()) {
            assertEquals(Forum.USER_ID, t.userId);
            assertEquals("General", Backend.forum().boards.get(t.boardId).name);
            // the photo went up as a JPEG no bigger than the editor's 300 KB limit
            byte[] jpeg = Backend.forum().objects.get(img.group(1)).data;
            assertTrue(jpeg.length > 10000 && jpeg.length <= 300 * 1024);
            assertEquals(0xFF, jpeg[0] & 0xFF);
            assertEquals(0xD8, jpeg[1] & 0xFF);
        }
        // the new topic tops the board's latest list
        await("listed", () -> ((TextView) row(board.findViewById(R.id.rv_new), 0)
                .findViewById(R.id.board_item_title)).getText().toString().equals("Sky photos"));
    }

    /** A link or a mention met again after another one is linked once at each place. */
    @Test
    public void repeatedLinksAndMentionsAreLinkedOnceEach() {
        click(openBoard(), R.id.fragment_post_board_fab);
        PublishBoardContentActivity editor = follow(PublishBoardContentActivity.class);
        type(editor.findViewById(R.id.fragment_board_publish_title), "Two sites");
        EditText body = (EditText) blocks(editor).getChildAt(0);
        type(body, "@");
        chooseBob();
        type(body, "@bob see a.example.com or b.example.com, @bob: a.example.com");
        commit(editor);
        String t = topicTitled("Two sites").body;
        // two mentions and three links
        assertEquals(t, 5, t.split("<a ", -1).length - 1);
        assertTrue(t, t.contains(": <a href=\"http://a.example.com\">a.example.com</a></p>"));
    }

    /** Backspace and a chosen mention act on the field the user is in, wherever it stands. */
    @Test
    public void backspaceAndMentionsActOnTheirOwnField() throws Exception {
        click(openBoard(), R.id.fragment_post_board_fab);
        PublishBoardContentActivity editor = follow(PublishBoardContentActivity.class);
        EditText first = (EditText) blocks(editor).getChildAt(0);
        // words after a mention are no part of it: only the space goes
        type(first, "Hi @bob and more ");
        backspace(first);
        assertEquals("Hi @bob and more", first.getText().toString());

        String sky = photo();
        pick(editor, sky);
        await("image block", () -> blocks(editor).getChildCount() == 3);
        EditText last = (EditText) blocks(editor).getChildAt(2);
        type(last, "see @bob ");
        type(first, "Hi there");
        backspace(first);
        assertEquals("Hi ther", first.getText().toString());
        assertEquals("see @bob ", last.getText().toString());

        // an image put into the first field splits it; backspace at the start of the split-off
        // part takes that image away, then joins the part to the field above
        first.setSelection(2);
        pick(editor, sky);
        await("second image", () -> blocks(editor).getChildCount() == 5);
        EditText part = (EditText) blocks(editor).getChildAt(2);
        assertEquals(" ther", part.getText().toString());
        part.setSelection(0);
        backspace(part);
        assertEquals(4, blocks(editor).getChildCount());
        assertSame(part, blocks(editor).getChildAt(1));
        part.setSelection(0);
        backspace(part);
        assertEquals(3, blocks(editor).getChildCount());
        assertEquals("Hi ther", first.getText().toString());
        assertEquals("see @bob ", last.getText().toString());

        type(first, "Hi ther @");
        chooseBob();
        assertEquals("Hi ther @bob ", first.getText().toString());
    }

    /** An image that cannot be uploaded stops the commit: nothing is published, the editor stays. */
    @Test
    public void failedImageUploadPublishesNothing() throws Exception {
        click(openBoard(), R.id.fragment_post_board_fab);
        PublishBoardContentActivity editor = follow(PublishBoardContentActivity.class);
        type(editor.findViewById(R.id.fragment_board_publish_title), "Sky photos");
        type((EditText) blocks(editor).getChildAt(0), "Look up");
        pick(editor, photo());
        await("image copied", () -> blocks(editor).getChildCount() == 3 && !ShadowDialog.getLatestDialog().isShowing());
        // the upload credentials the editor holds have expired by the time it commits
        await("credentials", () -> {
            synchronized (Backend.forum()) {
                return !Backend.forum().stsTokens.isEmpty();
            }
        });
        synchronized (Backend.forum()) {
            Backend.forum().stsTokens.replaceAll((token, expires) -> 0L);
        }
        await("sending", () -> {
            click(editor, R.id.toolbar_commit);
            return ShadowDialog.getLatestDialog().isShowing();
        });
        await("the upload", () -> !ShadowDialog.getLatestDialog().isShowing() || editor.isFinishing());
        assertFalse(editor.isFinishing());
        assertNull(topicTitled("Sky photos"));
        assertEquals(3, blocks(editor).getChildCount());
    }

    /** A recreated editor (a rotation) holds one form, and commit reads that form. */
    @Test
    public void recreatedEditorHoldsOneForm() {
        click(openBoard(), R.id.fragment_post_board_fab);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<PublishBoardContentActivity> editor = Robolectric.buildActivity(PublishBoardContentActivity.class, opened).setup();
        editor.recreate();
        assertEquals(1, ((ViewGroup) editor.get().findViewById(R.id.fragment_content)).getChildCount());
        type(editor.get().findViewById(R.id.fragment_board_publish_title), "After a turn");
        type((EditText) blocks(editor.get()).getChildAt(0), "Still here");
        commit(editor.get());
        assertNotNull(topicTitled("After a turn"));
    }

    @Test
    public void titleOutsideFourToFiftyCharactersIsRefused() {
        click(openBoard(), R.id.fragment_post_board_fab);
        PublishBoardContentActivity editor = follow(PublishBoardContentActivity.class);
        EditText title = editor.findViewById(R.id.fragment_board_publish_title);
        type((EditText) blocks(editor).getChildAt(0), "Some words");
        type(title, "Sky");
        click(editor, R.id.toolbar_commit);
        assertEquals("标题太短了", toast());
        String tooLong = "Sky photos from the hill behind the lake this morning";
        type(title, tooLong);
        assertEquals("标题不能超过50个字", toast());
        ShadowToast.reset();
        click(editor, R.id.toolbar_commit);
        assertNull(toast());
        assertFalse(editor.isFinishing());
    }
}
