/*
 * Holds the integer playback state and the requested target state for subclasses, and reports
 * changes to an optional PlayerListener. Subclasses change state through setState, which skips the
 * listener call when none is set.
 */
package com.melnodex.video.player.impl;

/**
 * A player's state and the listener that hears of it.
 */
public abstract class BasePlayer {
    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    /** Preparing, or buffering while it plays. */
    public static final int STATE_PREPARING = 1;
    public static final int STATE_STOPPED = 2;
    public static final int STATE_PREPARED = 3;
    public static final int STATE_PLAYING = 4;
    public static final int STATE_PAUSED = 5;
    public static final int STATE_COMPLETED = 6;

    public interface PlayerListener {
        /**
         * VideoPlayer hands this boolean back to MediaPlayer, where true marks the error as
         * handled.
         */
        boolean onError(BasePlayer mp, int what, int extra);

        void onPrepared(BasePlayer mp);

        void onStateChanged(BasePlayer mp);

        void onVideoSizeChanged(BasePlayer mp, int width, int height);

        void onBufferingUpdate(BasePlayer mp, int percent);

        void onInfo(BasePlayer mp, int what, int extra);

        void onStopped(BasePlayer mp);
    }

    protected PlayerListener listener;
    protected int state = STATE_IDLE;
    /** The state that start and pause asked for, reached once the player is prepared. */
    protected int targetState = STATE_IDLE;

    public void setPlayerListener(PlayerListener listener) {
        this.listener = listener;
    }

    public int getState() {
        return state;
    }

    public int getTargetState() {
        return targetState;
    }

    public boolean isCompleted() {
        return state == STATE_COMPLETED;
    }

    protected void setState(int newState) {
        // Setting the same state again does nothing, so onStateChanged fires once per real
        // transition.
        if (state != newState) {
            state = newState;
            if (listener != null) {
                listener.onStateChanged(this);
            }
        }
    }
}
