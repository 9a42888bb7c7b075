/*
 * Binds views by id from the hosting activity, so that activity must have set a layout with these
 * ids before construction. User actions go to the MvPlayerListener as toggle, retry and seek. The
 * player side pushes title, duration, progress, buffering, seek completion, state and errors in.
 * The state field decides which status text and error panel show, and each change ends by
 * relabelling the play/pause button.
 */
package com.melnodex.video.control;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melnodex.video.control.model.PlayState;

import common.lib.core.callback.ResultCallback;
import shoujiduoduo.duovideolib.R;

/**
 * The player screen's controls: title, progress, play/pause, and the error with its retry.
 */
public class MvViewController {
    private final Activity activity;
    private final MvPlayerListener player;
    private final TextView title;
    private final TextView stateText;
    private final TextView errorText;
    private final View errorView;
    private final Button playPause;
    private final SeekBar progress;
    /**
     * Starts as PREPAREING before any setState, so hasError stays false until onError runs.
     */
    private PlayState state = PlayState.PREPAREING;

    public MvViewController(Activity activity, final MvPlayerListener player) {
        this.activity = activity;
        this.player = player;
        title = activity.findViewById(R.id.mv_title);
        stateText = activity.findViewById(R.id.mv_state);
        errorText = activity.findViewById(R.id.mv_error_text);
        errorView = activity.findViewById(R.id.mv_error);
        playPause = activity.findViewById(R.id.mv_play_pause);
        progress = activity.findViewById(R.id.mv_progress);
        playPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                player.togglePlayPause();
                // The label is read back from player.isPlaying() after the toggle rather than
                // assumed.
                refresh();
            }
        });
        activity.findViewById(R.id.mv_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching to PREPAREING first hides the error panel, shows the loading text and
                // clears hasError.
                setState(PlayState.PREPAREING);
                player.retryPlay();
            }
        });
        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks only when the drag ends; the value is in milliseconds because setDuration
                // sets the bar's max, and seekTo's result is ignored.
                player.seekTo(seekBar.getProgress());
            }
        });
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setDuration(int ms) {
        progress.setMax(ms);
    }

    public void setProgress(int ms) {
        progress.setProgress(ms);
    }

    public void onBufferingUpdate(int percent) {
        // Division happens first: with a max of 123456 and 50 percent, 123456 / 100 = 1234, times
        // 50 gives 61700.
        progress.setSecondaryProgress(progress.getMax() / 100 * percent);
    }

    public void onSeekComplete() {
        // Only a BUFFERING state that the player confirms as playing becomes PLAYING.
        if (state == PlayState.BUFFERING && player.isPlaying()) {
            setState(PlayState.PLAYING);
        }
        refresh();
    }

    public void refresh() {
        playPause.setText(player.isPlaying() ? R.string.mv_pause : R.string.mv_play);
    }

    public void setState(PlayState newState) {
        // PREPAREING and BUFFERING share the loading text, and COMPLETED has its own text. Other
        // states hide the text, and only ERROR shows the error panel.
        state = newState;
        errorView.setVisibility(newState == PlayState.ERROR ? View.VISIBLE : View.GONE);
        if (newState == PlayState.PREPAREING || newState == PlayState.BUFFERING) {
            stateText.setText(R.string.mv_loading);
            stateText.setVisibility(View.VISIBLE);
        } else if (newState == PlayState.COMPLETED) {
            stateText.setText(R.string.mv_completed);
            stateText.setVisibility(View.VISIBLE);
        } else {
            stateText.setVisibility(View.GONE);
        }
        refresh();
    }

    public void onError(int what, int extra) {
        errorText.setText(activity.getString(R.string.mv_error_code, what, extra));
        setState(PlayState.ERROR);
    }

    public boolean hasError() {
        return state == PlayState.ERROR;
    }

    /**
     * Playback may begin at once.
     */
    public void requestStart(ResultCallback<Object> callback) {
        // Calls back at once on the caller's thread, with both arguments null.
        callback.onResult(null, null);
    }
}
