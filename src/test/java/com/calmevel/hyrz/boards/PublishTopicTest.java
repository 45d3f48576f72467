package com.calmevel.hyrz.boards;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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
import org.robolectric.RuntimeEnvironment;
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
import static org.junit.Assert.assertNull;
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
        AtChooseActivity at = follow(AtChooseActivity.class);
        ((EditText) at.findViewById(R.id.at_choose_edit)).setText("bob");
        View users = at.findViewById(R.id.search_list);
        await("bob found", () -> row(users, 0) != null && row(users, 0).findViewById(R.id.search_user_name) != null);
        row(users, 0).performClick();
        type(body, "@bob see a.example.com or b.example.com, @bob: a.example.com");
        commit(editor);
        String t = topicTitled("Two sites").body;
        // two mentions and three links
        assertEquals(t, 5, t.split("<a ", -1).length - 1);
        assertTrue(t, t.contains(": <a href=\"http://a.example.com\">a.example.com</a></p>"));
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
