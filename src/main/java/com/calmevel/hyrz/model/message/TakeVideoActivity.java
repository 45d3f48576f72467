/*
 * Records a short video for a private letter. The back camera previews on a SurfaceView; holding
 * the record button records with MediaRecorder (at most ten seconds) and releasing it stops. The
 * clip is written to <message cache>/<key>.mp4 under a random UUID key, and its first frame to
 * <key>.jpg as the cover. The frame's size fills videoWidth / videoHeight, and the activity returns
 * RESULT_OK with the directory in "take_video_path" and the key without extension in
 * "take_video_key", which PrivateLetterActivity reads for request code 4116. When the camera cannot
 * be opened the screen shows the no_camera_permission toast and closes.
 */
package com.calmevel.hyrz.model.message;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.BaseActivity;
import com.calmevel.hyrz.utils.SDCardUtil;
import com.calmevel.hyrz.utils.ToastUtil;
import com.calmevel.hyrz.views.MyToolbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class TakeVideoActivity extends BaseActivity {

    /**
     * Size of the last recorded clip as shown (the cover frame's size); PrivateLetterActivity
     * sends it as the attachment metadata.
     */
    public static int videoWidth;
    public static int videoHeight;

    private static final int MAX_DURATION = 10000;

    private Camera camera;
    private MediaRecorder recorder;
    private SurfaceHolder holder;
    private boolean surfaceReady;
    private boolean recording;
    private File dir;
    private String key;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_video);
        MyToolbar toolbar = (MyToolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.take_video_surface);
        holder = surfaceView.getHolder();
        holder.addCallback(surfaceCallback);
        findViewById(R.id.take_video_record).setOnTouchListener(touchListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Camera.open throws when access is refused and returns null without a back camera.
        try {
            camera = Camera.open();
        } catch (Exception e) {
            camera = null;
        }
        if (camera == null) {
            ToastUtil.show(R.string.no_camera_permission);
            finish();
            return;
        }
        // The screen is locked to portrait in the manifest; back camera sensors sit at 90 degrees.
        camera.setDisplayOrientation(90);
        if (surfaceReady) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen drops a recording in progress and frees the camera for other apps.
        if (recorder != null) {
            releaseRecorder();
            deleteFiles();
        }
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            surfaceReady = true;
            if (camera != null) {
                startPreview();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            surfaceReady = false;
        }
    };

    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startRecord();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    stopRecord();
                    break;
            }
            return true;
        }
    };

    private void startPreview() {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void startRecord() {
        if (recording || camera == null) {
            return;
        }
        dir = SDCardUtil.getMessageCache();
        if (dir == null) {
            ToastUtil.show(R.string.dialog_upload_img_sd_empty);
            return;
        }
        // The key is also the OSS object name of the upload, so it must be unique.
        key = UUID.randomUUID().toString();
        try {
            camera.unlock();
            recorder = new MediaRecorder();
            recorder.setCamera(camera);
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setProfile(CamcorderProfile.get(CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)
                    ? CamcorderProfile.QUALITY_480P : CamcorderProfile.QUALITY_LOW));
            recorder.setOrientationHint(90);
            recorder.setMaxDuration(MAX_DURATION);
            recorder.setOutputFile(new File(dir, key + ".mp4").getAbsolutePath());
            recorder.setPreviewDisplay(holder.getSurface());
            recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        stopRecord();
                    }
                }
            });
            recorder.prepare();
            recorder.start();
            recording = true;
        } catch (Exception e) {
            // Also reached when the microphone is refused: setAudioSource throws.
            e.printStackTrace();
            releaseRecorder();
            deleteFiles();
            ToastUtil.show(R.string.no_camera_permission);
        }
    }

    private void stopRecord() {
        if (!recording) {
            return;
        }
        // stop throws when no frame was recorded yet (a very short press); whether the file is
        // usable is decided below by reading its first frame.
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        releaseRecorder();
        saveVideo();
    }

    /**
     * Writes the cover frame next to the clip and returns both to the caller; a clip without a
     * readable frame is deleted and the user may record again.
     */
    private void saveVideo() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap frame = null;
        try {
            retriever.setDataSource(new File(dir, key + ".mp4").getAbsolutePath());
            frame = retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (frame != null) {
            try {
                FileOutputStream fos = new FileOutputStream(new File(dir, key + ".jpg"));
                frame.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.flush();
                fos.close();
                videoWidth = frame.getWidth();
                videoHeight = frame.getHeight();
                Intent data = new Intent();
                data.putExtra("take_video_path", dir.getAbsolutePath());
                data.putExtra("take_video_key", key);
                setResult(RESULT_OK, data);
                finish();
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        deleteFiles();
        startPreview();
    }

    /**
     * Frees the recorder and gives the camera back to this activity.
     */
    private void releaseRecorder() {
        recording = false;
        if (recorder != null) {
            recorder.reset();
            recorder.release();
            recorder = null;
        }
        try {
            camera.lock();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void deleteFiles() {
        new File(dir, key + ".mp4").delete();
        new File(dir, key + ".jpg").delete();
    }
}
