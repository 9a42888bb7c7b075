package com.melnodex.video.control;

import com.melnodex.video.data.MvSource;

/**
 * The activity that hosts the player fragment.
 */
public interface MvHostActivity {
    /**
     * Builds the controls that drive the given player for the source.
     */
    MvViewController createController(MvPlayerListener player, MvSource source);

    void next();

    void exitPlayer();
}
