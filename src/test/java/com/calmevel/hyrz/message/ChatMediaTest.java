/*
 * Sends and receives photos, videos and voice clips in an open chat with admin and checks that
 * each passes through the storage bucket. Sent media must appear as stored objects, and received
 * media must be downloaded into the message cache before it shows or plays. Where a device would
 * make the outgoing files, the test writes them by hand. These are the camera's temp file, the
 * clip and cover TakeVideoActivity would leave, and, through the Microphone shadow, the recorder's
 * output. Other tests cover refused or expired storage credentials, a missing or broken photo, and
 * the sixty-second cap on voice clips. The conversation already holds one letter, so the first
 * letter a test sends is number 2 for nextLetter.
 */
package com.calmevel.hyrz.message;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.VideoView;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.CameraAlbumHelper;
import com.calmevel.hyrz.model.message.PrivateLetterActivity;
import com.calmevel.hyrz.model.message.PrivateLetterFragment;
import com.calmevel.hyrz.model.message.PrivateLetterImageActivity;
import com.calmevel.hyrz.model.message.PrivateLetterVideoActivity;
import com.calmevel.hyrz.model.message.TakeVideoActivity;
import com.calmevel.hyrz.model.viewholder.PrivateLetterMeViewHolder;
import com.calmevel.hyrz.model.viewholder.PrivateLetterReceiverViewHolder;
import com.calmevel.hyrz.network.response.STSResponse;
import com.calmevel.hyrz.utils.PreferencesStore;
import com.calmevel.hyrz.utils.SDCardUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import standin.Backend;
import standin.Forum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatMediaTest extends LettersTestBase {

    /**
     * Both arrays are compared byte for byte after an upload or download, so their content only
     * has to be recognisable, not playable.
     */
    static final byte[] CLIP = "not really an mp4".getBytes();
    static final byte[] VOICE = "not really an m4a".getBytes();

    /** The phone's microphone: a stopped recording leaves its file where the recorder wrote. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * Runs the shadow's normal stop first, then writes VOICE to the path the app configured,
         * so the upload that follows finds a file. A write failure is rethrown unchecked because
         * stop() declares no checked exception.
         */
        @Override
        @Implementation
        protected void stop() {
            super.stop();
            try {
                write(new File(getOutputPath()), VOICE);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The chat under test; asked() reads started activities from it, so each test sets it right
     * after opening the chat.
     */
    PrivateLetterActivity chat;

    /**
     * Waits until the user–admin conversation holds count letters, then returns the last of them
     * (index count − 1). For example, nextLetter(3) returns the third letter, which is the second
     * one the test itself sent.
     */
    Forum.Message nextLetter(int count) {
        await("letter " + count, () -> messages(Forum.USER_ID, Forum.ADMIN_ID).size() == count);
        List<Forum.Message> all = messages(Forum.USER_ID, Forum.ADMIN_ID);
        return all.get(count - 1);
    }

    Intent asked() {
        // Takes the next activity started for a result off the shadow's queue, so two calls see
        // two different requests. The non-null assertion fails the test when the tap started
        // nothing.
        ShadowActivity.IntentForResult next = shadowOf(chat).getNextStartedActivityForResult();
        assertNotNull(next);
        return next.intent;
    }

    static MotionEvent touch(int action) {
        // Down time and event time are both 0 and the point is (10, 10); only the action differs
        // between press and release.
        return MotionEvent.obtain(0, 0, action, 10, 10, 0);
    }

    @Test
    @Config(shadows = Microphone.class)
    public void photosVideoAndVoiceGoThroughStorage() throws Exception {
        startHome(Forum.USER_PHONE);
        chat = openChat(openChatList(), 0);

        // album: the gallery hands back the picked file
        pickPhoto(chat, 400, 200);
        // The picked photo is letter 2. Its stored width and height must match the 400×200
        // picture, and object(key) must find it in storage.
        Forum.Message album = nextLetter(2);
        assertEquals("image", album.mediaType);
        assertEquals("400x200", album.width + "x" + album.height);
        assertNotNull(object(album.key));

        // camera: the camera app writes into the file it was given and returns no data
        click(chat, R.id.layout_take_photo);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked().getAction());
        // The camera result carries no data, so the app must read back the temp file it handed
        // out. Writing a 300×600 picture there before the result arrives does what the camera app
        // would.
        write(new CameraAlbumHelper(chat).getTempFile(), png(300, 600, Color.BLUE));
        shadowOf(chat).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK, null);
        Forum.Message photo = nextLetter(3);
        assertEquals("300x600", photo.width + "x" + photo.height);
        assertNotNull(object(photo.key));

        // video: TakeVideoActivity leaves clip and cover in the message cache and returns their key
        click(chat, R.id.layout_insert_video);
        Intent take = asked();
        assertEquals(TakeVideoActivity.class.getName(), take.getComponent().getClassName());
        // Clip and cover share the base name clip1 and differ only in extension, and the result
        // carries the directory and that key. The 480×640 size is taken from TakeVideoActivity's
        // static fields, set here by hand.
        File dir = SDCardUtil.getMessageCache();
        write(new File(dir, "clip1.mp4"), CLIP);
        write(new File(dir, "clip1.jpg"), png(48, 64, Color.GREEN));
        TakeVideoActivity.videoWidth = 480;
        TakeVideoActivity.videoHeight = 640;
        shadowOf(chat).receiveResult(take, Activity.RESULT_OK, new Intent()
                .putExtra("take_video_path", dir.getPath()).putExtra("take_video_key", "clip1"));
        Forum.Message video = nextLetter(4);
        assertEquals("video clip1.mp4 480x640", video.mediaType + " " + video.key + " " + video.width + "x" + video.height);
        // The clip must reach storage unchanged, and its cover must be stored too.
        assertArrayEquals(CLIP, object("clip1.mp4"));
        assertNotNull(object("clip1.jpg"));

        // voice: hold the button for three seconds
        click(chat, R.id.private_letter_mic);
        // Touches go to tv_send_mic, which the mic tap must have made VISIBLE.
        View talk = chat.findViewById(R.id.tv_send_mic);
        assertEquals(View.VISIBLE, talk.getVisibility());
        talk.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        // Advancing the main looper 3300 ms while the button is held gives a clip sent with
        // duration 3 and shown as 3'' in the newest row, row 1.
        ShadowLooper.idleMainLooper(3300, TimeUnit.MILLISECONDS);
        talk.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        Forum.Message voice = nextLetter(5);
        assertEquals("audio 3", voice.mediaType + " " + voice.duration);
        assertArrayEquals(VOICE, object(voice.key));
        assertEquals("3''", ((PrivateLetterMeViewHolder) row(letters(chat).rv, 1)).tv_audio_duration.getText().toString());
    }

    @Test
    @Config(shadows = Microphone.class)
    public void eachVoiceClipKeepsItsOwnMinute() throws Exception {
        startHome(Forum.USER_PHONE);
        chat = openChat(openChatList(), 0);
        click(chat, R.id.private_letter_mic);
        View talk = chat.findViewById(R.id.tv_send_mic);
        // Marks the first press so the later wait can be measured from it.
        long first = SystemClock.uptimeMillis();
        talk.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        ShadowLooper.idleMainLooper(3300, TimeUnit.MILLISECONDS);
        talk.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        nextLetter(2);
        // the next clip starts shortly before the first press's minute is up and goes on past it
        ShadowLooper.idleMainLooper(56000 - (SystemClock.uptimeMillis() - first), TimeUnit.MILLISECONDS);
        // The wait above subtracts the time already spent, so this second press lands 56 s after
        // the first. Holding it 5300 ms carries it past 60 s from the first press, yet its
        // recording must keep its own length.
        talk.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        ShadowLooper.idleMainLooper(5300, TimeUnit.MILLISECONDS);
        // The chronometer is read before release and the sent duration must match it, so "00:05"
        // pairs with duration 5; the "00:0" prefix only fits a single-digit duration.
        String shown = ((Chronometer) chat.findViewById(R.id.chronometer)).getText().toString();
        talk.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        assertEquals(shown, "00:0" + nextLetter(3).duration);
        // one held past the minute is sent by the limit, a minute long
        talk.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        // Held 61 s, the clip must be sent at its own 60-second limit, so its duration reads 60.
        ShadowLooper.idleMainLooper(61000, TimeUnit.MILLISECONDS);
        talk.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        assertEquals("60", nextLetter(4).duration);
    }

    @Test
    public void aRefusedUploadIsMarkedFailed() throws Exception {
        startHome(Forum.USER_PHONE);
        chat = openChat(openChatList(), 0);
        PrivateLetterFragment letters = letters(chat);
        pickPhoto(chat, 40, 20);
        nextLetter(2);
        // Mapping the held security token to 0 in stsTokens makes the storage refuse it; forum
        // state is changed under its lock here as everywhere else in these tests.
        synchronized (Backend.forum()) {
            // the storage no longer takes the credentials the phone holds
            Backend.forum().stsTokens.put(PreferencesStore.getInstance().getSTSResponse().security_token, 0L);
        }
        pickPhoto(chat, 40, 20);
        // Two photo letters make 8 rows; the newest, in row 1, must show send_failure because its
        // upload was refused.
        await("failure mark", () -> letters.adapter.getItemCount() == 8
                && ((PrivateLetterMeViewHolder) row(letters.rv, 1)).send_failure.getVisibility() == View.VISIBLE);
    }

    /** The other side's phone puts a file to the storage, as the app does before sending. */
    static void upload(String key, byte[] data) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + Forum.BUCKET_HOST + "/"
                + Forum.MESSAGE_DIR + "/" + key).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(data);
        }
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void receivedPhotoVideoAndVoiceOpenAndPlay() throws Exception {
        startHome(Forum.USER_PHONE);
        chat = openChat(openChatList(), 0);
        PrivateLetterFragment letters = letters(chat);
        // Shared query tail giving every received attachment a 48×64 size; the media type is
        // appended last.
        String attachment = "&attachment[metadata][width]=48&attachment[metadata][height]=64&media_type=";

        // Each file is put to storage before its letter is sent, so it exists when the app goes to
        // fetch it.
        upload("p1.jpg", png(48, 64, Color.RED));
        letter(Forum.ADMIN_PHONE, Forum.USER_ID, "attachment[key]=p1.jpg&unique_id=a1" + attachment + "image");
        // the row shows once the photo has come down from the storage
        await("photo", () -> letters.adapter.getItemCount() == 6 && row(letters.rv, 1) instanceof PrivateLetterReceiverViewHolder
                && ((PrivateLetterReceiverViewHolder) row(letters.rv, 1)).iv_w_image.getVisibility() == View.VISIBLE);
        PrivateLetterReceiverViewHolder photo = (PrivateLetterReceiverViewHolder) row(letters.rv, 1);
        photo.iv_w_image.performClick();
        PrivateLetterImageActivity viewer = follow(PrivateLetterImageActivity.class);
        Drawable shown = ((ImageView) viewer.findViewById(R.id.iv_pl_image)).getDrawable();
        // A 48×64 picture has an aspect ratio of 48 / 64 = 0.75, so the viewer's drawable must
        // keep the downloaded picture's proportions.
        assertEquals(0.75, shown.getIntrinsicWidth() / (double) shown.getIntrinsicHeight(), 0.01);

        // The cover v1.jpg is stored next to v1.mp4 under the same base name, the same layout sent
        // videos use above.
        upload("v1.jpg", png(48, 64, Color.GREEN));
        upload("v1.mp4", CLIP);
        letter(Forum.ADMIN_PHONE, Forum.USER_ID, "attachment[key]=v1.mp4&unique_id=a2" + attachment + "video");
        await("video", () -> letters.adapter.getItemCount() == 8 && row(letters.rv, 1) instanceof PrivateLetterReceiverViewHolder
                && ((PrivateLetterReceiverViewHolder) row(letters.rv, 1)).video_view.getVisibility() == View.VISIBLE);
        PrivateLetterReceiverViewHolder video = (PrivateLetterReceiverViewHolder) row(letters.rv, 1);
        video.video_view.performClick();
        PrivateLetterVideoActivity player = follow(PrivateLetterVideoActivity.class);
        VideoView view = player.findViewById(R.id.video_view);
        await("video loaded", () -> shadowOf(view).getVideoURIString() != null);
        File clip = new File(SDCardUtil.getMessageCache(), "v1.mp4");
        assertEquals("file://" + clip.getPath(), shadowOf(view).getVideoURIString());
        assertArrayEquals(CLIP, Files.readAllBytes(clip.toPath()));

        upload("s1.m4a", VOICE);
        letter(Forum.ADMIN_PHONE, Forum.USER_ID, "attachment[key]=s1.m4a&attachment[metadata][duration]=2"
                + "&media_type=audio&unique_id=a3");
        await("voice", () -> letters.adapter.getItemCount() == 10 && row(letters.rv, 1) instanceof PrivateLetterReceiverViewHolder
                && "2''".equals(((PrivateLetterReceiverViewHolder) row(letters.rv, 1)).tv_audio_duration.getText().toString()));
        PrivateLetterReceiverViewHolder voice = (PrivateLetterReceiverViewHolder) row(letters.rv, 1);
        File sound = new File(SDCardUtil.getMessageCache(), "s1.m4a");
        // Robolectric's MediaPlayer needs media info registered for a data source before it can
        // prepare and play it. 2000 ms matches the letter's 2-second duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        MediaPlayer[] speaker = new MediaPlayer[1];
        // The create listener hands over whichever MediaPlayer the app creates, so the test can
        // ask it isPlaying and read its data source.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> speaker[0] = p);
        voice.layout_audio.performClick();
        await("voice playing", () -> speaker[0] != null && speaker[0].isPlaying());
        assertEquals(DataSource.toDataSource(sound.getPath()), shadowOf(speaker[0]).getDataSource());
    }

    /** A received photo that cannot be had from the storage still shows in the open chat. */
    @Test
    public void receivedPhotoMissingFromStorageStillShows() throws Exception {
        startHome(Forum.USER_PHONE);
        chat = openChat(openChatList(), 0);
        PrivateLetterFragment letters = letters(chat);
        // No object gone.jpg is uploaded, so the download cannot succeed, yet the receiver row
        // must still appear as the newest.
        letter(Forum.ADMIN_PHONE, Forum.USER_ID, "attachment[key]=gone.jpg&attachment[metadata][width]=48"
                + "&attachment[metadata][height]=64&media_type=image&unique_id=a1");
        await("photo row", () -> letters.adapter.getItemCount() == 6 && row(letters.rv, 1) instanceof PrivateLetterReceiverViewHolder);
    }

    @Test
    public void aBrokenPhotoClosesTheViewer() throws Exception {
        startHome(Forum.USER_PHONE);
        chat = openChat(openChatList(), 0);
        PrivateLetterFragment letters = letters(chat);
        // The stored bytes are not an image. The row is awaited until its image view carries the
        // icc_tag_image_path tag, so the tap happens after the file came down.
        upload("p1.jpg", "not really a jpeg".getBytes());
        letter(Forum.ADMIN_PHONE, Forum.USER_ID, "attachment[key]=p1.jpg&attachment[metadata][width]=48"
                + "&attachment[metadata][height]=64&media_type=image&unique_id=a1");
        await("photo", () -> letters.adapter.getItemCount() == 6 && row(letters.rv, 1) instanceof PrivateLetterReceiverViewHolder
                && ((PrivateLetterReceiverViewHolder) row(letters.rv, 1)).iv_w_image.getTag(R.id.icc_tag_image_path) != null);
        ((PrivateLetterReceiverViewHolder) row(letters.rv, 1)).iv_w_image.performClick();
        assertTrue(follow(PrivateLetterImageActivity.class).isFinishing());
    }

    /**
     * The JVM default zone is captured once, when the class loads, before any test changes it.
     */
    static final TimeZone ZONE = TimeZone.getDefault();

    @After
    public void zoneBack() {
        // TimeZone.setDefault is global to the JVM, so the New York zone set by expireCredentials
        // is undone after every test, passed or failed.
        TimeZone.setDefault(ZONE);
    }

    /**
     * An hour on: the credentials the app holds expired a minute ago, on the phone and at the
     * storage. The phone is west of UTC, where their UTC time reads as hours later.
     */
    static void expireCredentials() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The expiry is written as UTC with a literal Z, one minute before now, and saved back so
        // the app reads it. The storage side is expired separately by mapping the token to 0.
        STSResponse held = PreferencesStore.getInstance().getSTSResponse();
        held.expiration = utc.format(new Date(System.currentTimeMillis() - 60000));
        PreferencesStore.getInstance().saveSTSResponse(held);
        synchronized (Backend.forum()) {
            Backend.forum().stsTokens.put(held.security_token, 0L);
        }
    }

    @Test
    public void expiredCredentialsAreRenewed() throws Exception {
        startHome(Forum.USER_PHONE);
        chat = openChat(openChatList(), 0);
        PrivateLetterFragment letters = letters(chat);
        expireCredentials();
        pickPhoto(chat, 40, 20);
        // The upload after expiry must still store the photo, which needs renewed credentials.
        assertNotNull(object(nextLetter(2).key));

        // Expiring again before a received photo checks the download path as well: the row count
        // reaches 8 and the file must land in the cache.
        expireCredentials();
        upload("p2.jpg", png(48, 64, Color.RED));
        letter(Forum.ADMIN_PHONE, Forum.USER_ID, "attachment[key]=p2.jpg&attachment[metadata][width]=48"
                + "&attachment[metadata][height]=64&media_type=image&unique_id=a1");
        await("photo received", () -> letters.adapter.getItemCount() == 8);
        assertEquals(View.VISIBLE, ((PrivateLetterReceiverViewHolder) row(letters.rv, 1)).iv_w_image.getVisibility());
        assertTrue(new File(SDCardUtil.getMessageCache(), "p2.jpg").exists());
    }
}
