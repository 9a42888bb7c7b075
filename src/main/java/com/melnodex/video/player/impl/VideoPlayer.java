/*
 * Wraps one MediaPlayer at a time. open releases any previous one, builds a new one with this
 * object as its listener for each callback, and prepares it asynchronously. The callbacks move the
 * BasePlayer state and forward to the PlayerListener. setContext and setOnSeekCompleteListener
 * must come before open, which reads them. A start before preparation only records targetState,
 * and onPrepared does not act on it.
 */
package com.melnodex.video.player.impl;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;

/**
 * Plays one video at a time through android.media.MediaPlayer.
 */
public class VideoPlayer extends BasePlayer implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnVideoSizeChangedListener {
    private MediaPlayer mediaPlayer;
    private Context context;
    private SurfaceHolder holder;
    private MediaPlayer.OnSeekCompleteListener seekCompleteListener;
    /**
     * 0 means no pending seek.
     */
    private int pendingSeek = 0;
    /** Whether the media player was prepared: STATE_PREPARING after that is buffering while it plays. */
    private boolean prepared = false;
    private int bufferPercent = 0;
    private int videoWidth = 0;
    private int videoHeight = 0;

    public static VideoPlayer create() {
        return new VideoPlayer();
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        seekCompleteListener = listener;
    }

    public void setDisplay(SurfaceHolder holder) {
        this.holder = holder;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }
    }

    public void open(Uri uri) {
        // Releasing first keeps one MediaPlayer alive, and the resets keep the previous video's
        // values out of the new one.
        releasePlayer();
        bufferPercent = 0;
        pendingSeek = 0;
        prepared = false;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
        try {
            mediaPlayer.setDataSource(context, uri);
            mediaPlayer.setDisplay(holder);
            mediaPlayer.prepareAsync();
            // If the state was already PREPARING, setState does nothing and the listener hears no
            // change.
            setState(STATE_PREPARING);
        } catch (Exception e) {
            // A failing setDataSource or prepareAsync goes through the same onError path as
            // playback errors.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private boolean isPrepared() {
        // prepared stays true while buffering, so only a released player or an error makes this
        // false.
        return mediaPlayer != null && prepared && state != STATE_ERROR;
    }

    public void start() {
        targetState = STATE_PLAYING;
        // While buffering, that is PREPARING after preparation, start only records the target;
        // BUFFERING_END in onInfo moves the state back to PLAYING.
        if (isPrepared() && state != STATE_PREPARING) {
            mediaPlayer.start();
            setState(STATE_PLAYING);
        }
    }

    public void resume() {
        start();
    }

    public void pause() {
        targetState = STATE_PAUSED;
        // In any state other than PLAYING, only the target is recorded.
        if (state == STATE_PLAYING) {
            mediaPlayer.pause();
            setState(STATE_PAUSED);
        }
    }

    /**
     * Seeks now when prepared, else once it is.
     */
    public void seekTo(int ms) {
        if (isPrepared()) {
            mediaPlayer.seekTo(ms);
        } else {
            // A later call replaces the pending position, and 0 clears it; open also resets it.
            pendingSeek = ms;
        }
    }

    /**
     * Releases the media player. It may run on any thread, so the state listener is not called.
     */
    public void stopPlayback() {
        releasePlayer();
        // prepared is left set, but with the player released isPrepared is false, so duration and
        // position report 0.
        state = STATE_STOPPED;
        targetState = STATE_IDLE;
        if (listener != null) {
            listener.onStopped(this);
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public boolean isPlaying() {
        return state == STATE_PLAYING;
    }

    public int getDuration() {
        return isPrepared() ? mediaPlayer.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return isPrepared() ? mediaPlayer.getCurrentPosition() : 0;
    }

    public int getBufferPercentage() {
        return bufferPercent;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        setState(STATE_PREPARED);
        // The pending seek runs after the state becomes PREPARED and before the listener hears
        // onPrepared.
        if (pendingSeek != 0) {
            mp.seekTo(pendingSeek);
            pendingSeek = 0;
        }
        if (listener != null) {
            listener.onPrepared(this);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Both fields become COMPLETED, so isCompleted is true and the earlier PLAYING target is
        // dropped.
        targetState = STATE_COMPLETED;
        setState(STATE_COMPLETED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        setState(STATE_ERROR);
        // With no listener the error counts as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return listener == null || listener.onError(this, what, extra);
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // A buffering stall while playing shows as PREPARING. BUFFERING_END restores PLAYING only
        // after preparation, so info during the first preparation does not mark the video as
        // playing.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START && state == STATE_PLAYING) {
            setState(STATE_PREPARING);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END && state == STATE_PREPARING && prepared) {
            setState(STATE_PLAYING);
        }
        if (listener != null) {
            listener.onInfo(this, what, extra);
        }
        // Every info event is reported to MediaPlayer as handled.
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        bufferPercent = percent;
        if (listener != null) {
            listener.onBufferingUpdate(this, percent);
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        videoWidth = width;
        videoHeight = height;
        if (listener != null) {
            listener.onVideoSizeChanged(this, width, height);
        }
    }
}
