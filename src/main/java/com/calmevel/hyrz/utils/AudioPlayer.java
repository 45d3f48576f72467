package com.calmevel.hyrz.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;

/**
 * Plays one local audio clip and reports to the handler: what=0 when playback completes, what=1
 * with obj the current position in ms (an Integer) about every second while playing, and what=-28
 * when the clip cannot be played. The player is released on completion, error and stop.
 */
public class AudioPlayer {

    private final Handler handler;
    private MediaPlayer mediaPlayer;

    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                handler.obtainMessage(1, Integer.valueOf(mediaPlayer.getCurrentPosition())).sendToTarget();
                handler.postDelayed(this, 1000);
            }
        }
    };

    public AudioPlayer(Context context, Handler handler) {
        this.handler = handler;
    }

    /**
     * Starts path (a local file) once it is prepared.
     */
    public void playUrl(String path) {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                handler.post(progress);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stop();
                handler.sendEmptyMessage(0);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                stop();
                handler.sendEmptyMessage(-28);
                return true;
            }
        });
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            stop();
            handler.sendEmptyMessage(-28);
        }
    }

    /**
     * Pauses when playing; does nothing in any other state.
     */
    public void pause() {
        handler.removeCallbacks(progress);
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Releases the player; safe to call more than once.
     */
    public void stop() {
        handler.removeCallbacks(progress);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
