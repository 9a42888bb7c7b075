package com.melnodex.video.control;

import android.view.KeyEvent;
import android.view.View;

/**
 * What the controller asks of the player.
 */
public interface MvPlayerListener {
    /**
     * Duration and progress share the seek bar's unit, which the controller treats as
     * milliseconds.
     */
    int getDuration();

    int getOriLeftMargin();

    int getOriTopMargin();

    int getPlayProgress();

    View getVideoView();

    boolean isPlaying();

    boolean canSeek();

    boolean canPause();

    /**
     * Returns true while the seek waits for rebuffering.
     */
    boolean seekTo(int newProgress);

    void stop();

    void playCurrent();

    void retryPlay();

    boolean onBackKey(int keyCode, KeyEvent event);

    void togglePlayPause();
}
