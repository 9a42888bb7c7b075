package com.melnodex.video.ui.activity;

import com.melnodex.video.data.MvBean;
import com.melnodex.video.data.MvCatalog;

import java.util.List;

/**
 * Plays the catalogue's short videos through the MV player.
 */
public class ShortVideoActivity extends VideoPlayActivity {

    /**
     * Ignores the "cid" extra. If this throws, VideoPlayActivity logs it and plays an empty list.
     */
    @Override
    protected List<MvBean> loadMvs() throws Exception {
        return MvCatalog.shortVideos(this);
    }
}
