/*
 * Process-wide holder of the current MvPlaylist. The playlist is null until setPlaylist is called.
 * getCurrentBean returns null both then and when the list is empty.
 */
package com.melnodex.video.control.manager;

import com.melnodex.video.control.model.MvPlaylist;
import com.melnodex.video.data.MvBean;

/**
 * Holds the playlist that the player plays.
 */
public class MvManager {
    private static final MvManager instance = new MvManager();
    private MvPlaylist playlist;

    public static MvManager getInstance() {
        return instance;
    }

    public MvPlaylist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(MvPlaylist playlist) {
        this.playlist = playlist;
    }

    public MvBean getCurrentBean() {
        return playlist == null ? null : playlist.getCurBean();
    }
}
