/*
 * Loads a list of MVs, installs it as the playlist of the shared MvManager, and hosts a DuoMvFrg
 * that plays from it. The activity drives the fragment through its own lifecycle: it starts
 * playback after creation, resumes and pauses the fragment along with itself, and lets the
 * fragment handle key presses first. As the MvHostActivity, it builds each view controller, moves
 * to the next MV on request, and closes on exit. Subclasses change only where the MVs come from,
 * by overriding loadMvs.
 */
package com.melnodex.video.ui.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.melnodex.video.control.MvHostActivity;
import com.melnodex.video.control.MvPlayerListener;
import com.melnodex.video.control.MvViewController;
import com.melnodex.video.control.manager.MvManager;
import com.melnodex.video.control.model.MvPlaylist;
import com.melnodex.video.data.MvBean;
import com.melnodex.video.data.MvCatalog;
import com.melnodex.video.data.MvSource;
import com.melnodex.video.ui.frg.DuoMvFrg;

import java.util.ArrayList;
import java.util.List;

import app.core.base.log.Logger2;
import shoujiduoduo.duovideolib.R;

/**
 * Plays the MVs of the collection given by the int extra "cid", full screen in landscape.
 */
public class VideoPlayActivity extends Activity implements MvHostActivity {
    private static final String Tag = "VideoPlayActivity";
    /**
     * Created in onCreate and used by every later callback; protected so that subclasses can reach
     * it.
     */
    protected DuoMvFrg frg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_video_play);
        List<MvBean> mvs;
        try {
            mvs = loadMvs();
        } catch (Exception e) {
            Logger2.error(Tag, "catalogue unreadable: " + e);
            // A failed load gives an empty playlist instead of a crash; the fragment is still
            // added and still asked to play.
            mvs = new ArrayList<>();
        }
        // Installed before the fragment is added; next() later reads this same playlist back
        // through the singleton.
        MvManager.getInstance().setPlaylist(new MvPlaylist(mvs));
        frg = new DuoMvFrg();
        // The transaction is committed asynchronously, so the fragment is not ready when onCreate
        // returns.
        getFragmentManager().beginTransaction().add(R.id.mv_fragment_container, frg).commit();
    }

    /**
     * The default source is the collection whose id is the "cid" extra, or 0 when that extra is
     * missing; ShortVideoActivity overrides this method.
     */
    protected List<MvBean> loadMvs() throws Exception {
        return MvCatalog.collection(this, getIntent().getIntExtra("cid", 0));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The fragment's views exist from onStart on.
        frg.playCurrent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The fragment turns landscape and full screen off when it pauses.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Called after the orientation and full-screen flag are set, so the fragment resumes with
        // the window already in landscape full screen.
        frg.resumeFragment();
    }

    @Override
    protected void onPause() {
        // The fragment pauses before the activity's own onPause runs.
        frg.pauseFragment();
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The fragment sees every key first; only keys it does not consume go to the default
        // handling, where Back finishes the activity.
        return frg.onBackKey(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public MvViewController createController(MvPlayerListener player, MvSource source) {
        // The source is not read: every MV gets the same kind of controller, bound to this
        // activity and the given player.
        return new MvViewController(this, player);
    }

    @Override
    public void next() {
        // Moves the shared playlist forward, then has the fragment play whichever item is now
        // current.
        MvManager.getInstance().getPlaylist().moveNext();
        frg.playCurrent();
    }

    @Override
    public void exitPlayer() {
        // Finishing passes through onPause, so the fragment is paused on the way out.
        finish();
    }
}
