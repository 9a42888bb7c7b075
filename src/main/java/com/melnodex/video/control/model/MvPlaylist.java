package com.melnodex.video.control.model;

import com.melnodex.video.data.MvBean;

import java.util.List;

public class MvPlaylist {
    /**
     * The caller's list is kept as given, so later changes to it show here.
     */
    private final List<MvBean> beans;
    private int index = 0;

    public MvPlaylist(List<MvBean> beans) {
        this.beans = beans;
    }

    public MvBean getCurBean() {
        return beans.isEmpty() ? null : beans.get(index);
    }

    /**
     * Moves to the next MV, from the last one back to the first.
     */
    public void moveNext() {
        if (!beans.isEmpty()) {
            // Wraps around: with 3 beans the index goes 0, 1, 2, 0.
            index = (index + 1) % beans.size();
        }
    }
}
