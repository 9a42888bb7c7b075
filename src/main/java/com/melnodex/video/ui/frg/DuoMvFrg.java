/*
 * Plays the current MV in a SurfaceView that is rebuilt for each new address, and keeps a playback
 * controller view in step with the player. loadMvUrl decides between local and network sources and
 * asks the cache layer for an address. The reply arrives in cacheListener, whose playUri stores
 * pendingUri and adds a fresh surface. SurfaceCallback.surfaceCreated then opens that URI, seeks
 * to seekPosition and starts through the controller. playerListener turns player errors into a
 * source switch or a full reload, and a RetryHelper tick drives onTimer for progress and load
 * timeouts; seekPosition, currentPosition, stallCount and timeoutCounter are shared by all of
 * these paths.
 */
package com.melnodex.video.ui.frg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import app.core.base.log.Logger2;
import common.lib.base.util.NetworkUtil;
import common.lib.base.util.RetryHelper;
import app.system.ToastUtil;
import common.lib.core.callback.ResultCallback;
import common.lib.core.task.TaskExecutor;
import app.core.util.text.StringUtil;

import com.melnodex.video.cache.MvCacheManager;
import com.melnodex.video.control.MvHostActivity;
import com.melnodex.video.control.MvPlayerListener;
import com.melnodex.video.control.MvViewController;
import com.melnodex.video.control.manager.MvManager;
import com.melnodex.video.control.model.MvPlaylist;
import com.melnodex.video.control.model.PlayState;
import com.melnodex.video.data.MvBean;
import com.melnodex.video.data.MvSource;
import com.melnodex.video.event.EventCenter;
import com.melnodex.video.event.EventType;
import com.melnodex.video.listener.MvCacheListener;
import com.melnodex.video.player.impl.BasePlayer;
import com.melnodex.video.player.impl.VideoPlayer;

import java.io.File;
import java.lang.ref.WeakReference;

import shoujiduoduo.duovideolib.R;

/**
 * 视频播放管理器 1.负责请求mv的antisealingUrl，播放MV。
 * 2.显示MV的视图（surfaceView等），以及其它相关视图元素。
 */
public class DuoMvFrg extends BaseFragment implements RetryHelper.RetryListener, MvPlayerListener {
    public static final String Tag = "DuoMvFrg";
    /**
     * With tickIntervalMs at 1000 this is 12 ticks; onTimer re-requests the address once the
     * counter passes 12.
     */
    private static final int BUFFER_TIMEOUT_MS = 12000;
    /**
     * With 1000 ms ticks the load is declared failed once timeoutCounter passes 32.
     */
    private static final int MAX_WAIT_TIMEOUT_MS = 32000;
    /**
     * loadMvUrl and restartPlayback reset quality to this value, so isMp4Quality is true after
     * either of them runs.
     */
    public static final String QUALITYTYPE_HIGH = "MP4";
    /**
     * loadMvUrl counts offline attempts against this limit: attempts 1 to 5 skip to the next
     * source, and the 6th shows the no-network dialog.
     */
    protected static final int MAX_NETWORK_RETRY = 5; // 最大重试次数

    private MvHostActivity mvHost;
    /**
     * Created lazily by getPlayer; restartPlayback and pauseFragment set it to null so that the
     * next getPlayer call builds a fresh player with both listeners attached.
     */
    VideoPlayer player;
    private boolean playing = false; // 是否在播放
    /**
     * Set by playUri and read by SurfaceCallback.surfaceCreated, which opens it once the new
     * surface exists.
     */
    private Uri pendingUri = null;
    public String quality = null; // 当前MV的格式
    private MvSurfaceView videoSurface = null;
    private RelativeLayout mvContainer;
    /**
     * Replaced by initSurfaceCallback before every playUri and cleared by pauseFragment, so each
     * surface gets its own callback.
     */
    SurfaceCallback surfaceCallback = null;
    /**
     * Calls back into onTimer every tickIntervalMs; it is started by loadMvUrl and resumeFragment,
     * and stopped by pauseFragment, onDestroyView, or onTimer once the view is destroyed.
     */
    RetryHelper retryHelper = new RetryHelper(this);
    int seekPosition = 0; // 断点续播的位置，做断点续播时会使用这个值
    int duration = 0; // 当前MV的持续时间，用来做拖拽条
    int currentPosition = 0; // 当前的播放位置，用来做拖拽条
    boolean preparing = false; // 是否在预加载
    /**
     * -1 means idle and -2 means playback reached the playing state; onTimer only counts while the
     * value is 0 or more, which requestMvUrl and surfaceCreated set.
     */
    int timeoutCounter = -1; // 用来为超时计时
    int tickIntervalMs = 1000; // 定时器刷新时间
    /**
     * True when the address came from a cache file or a finished download; getBufferPercent then
     * measures the file rather than the player's buffer.
     */
    private boolean isCacheSource = false;

    // 视图是否已经销毁
    private boolean destroyed = false;

    /**
     * 播放控制视图
     */
    private MvViewController mvView = null;

    /**
     * 检测是否是部分缓存
     */
    boolean isPartialCache = false;

    boolean stopped = false;
    String pendingUrlTag = "";

    /**
     * 部分缓存时的seek位置
     */
    private int mp4SeekPosition = 0;
    /**
     * Kept apart from mp4SeekPosition so that a partial cache of each format resumes from its own
     * point.
     */
    private int otherSeekPosition = 0; // 非MP4格式的seek位置

    /**
     * Registered with EventCenter under OBSERVER_MVCACHE in onAttach and removed in onDetach.
     * Every address callback returns early unless the fragment is resumed.
     */
    private MvCacheListener cacheListener = new MvCacheListener() {

        @Override
        public void onCacheFile(Uri uri, boolean isFinish) {
            Logger2.error("mvtrace", "onGetMVPlayerCacheFile");
            if (!isResumed()) {
                return;
            }
            isCacheSource = true;
            pendingUrlTag = "";
            if (uri != null) {
                isPartialCache = !isFinish;
                initSurfaceCallback();
                playUri(uri);
                // seekPosition is set after playUri has queued the surface, and surfaceCreated
                // reads it when it opens the URI. For example, an MP4 stream that broke at 45000
                // ms is resumed at 45000.
                if (isPartialCache) {
                    if (isMp4Quality()) {
                        seekPosition = mp4SeekPosition;
                    } else {
                        seekPosition = otherSeekPosition;
                    }
                }

                if (isFinish) {
                    logStartPlay("finish_cache");
                } else {
                    logStartPlay("unfinish_cache");
                }
                Logger2.debug(Tag, "startplay：" + uri.toString() + " pos:" + seekPosition);
            } else {
                Logger2.error(Tag, "get cache mv antistealingurl error!");
            }
        }

        @Override
        public void onCacheStart() {
        }

        @Override
        public void onSwitchDone(long whichbeanid) {
            switchingSource = false;
        }

        @Override
        public void onStatus(int msg) {

        }

        @Override
        public void onMessage(String msg) {

        }

        @Override
        public void onProgress(int percent) {
        }

        // A network address counts as neither a cache source nor a partial cache, so seeking is
        // limited by the player's own buffer.
        @Override
        public void onPlayerUrl(Uri url) {
            if (!isResumed()) {
                return;
            }
            isCacheSource = false;
            if (url != null) {
                isPartialCache = false;
                initSurfaceCallback();
                playUri(url);
                if (seekPosition != 0) {
                    // This seeks the player before surfaceCreated opens the URI; surfaceCreated
                    // then seeks to the same seekPosition again.
                    getPlayer().seekTo(seekPosition);
                    Logger2.debug(Tag, "--1--------------onGetMVPlayerUrl---seekTo-" + seekPosition);
                }
                logStartPlay("network");
            } else {
                Logger2.error(Tag, "get mv antistealingurl error!");
            }
        }

        // A finished download is played like a full cache file, and the controller is told that
        // 100 percent is buffered.
        @Override
        public void onDownloadUrl(Uri uri) {
            if (!isResumed()) {
                return;
            }
            isCacheSource = true;
            pendingUrlTag = "";
            if (uri != null) {
                isPartialCache = false;
                initSurfaceCallback();
                playUri(uri);
                Logger2.debug(Tag, "startplay：" + uri.toString() + " pos:" + seekPosition);
                mvView.onBufferingUpdate(100);
                logStartPlay("download");
            } else {
                Logger2.error(Tag, "get download mv antistealingurl error!");
            }
        }

        // Each address gets a new surface. clearVideoView first removes the old one and hides the
        // container, and showVideoView makes it visible again. Without that step the new surface
        // would sit in a GONE container.
        private void playUri(Uri uri) {
            pendingUri = uri;
            clearVideoView();
            // The new surface is laid out again for its video's size.
            videoWidth = videoHeight = marginLeft = marginTop = 0;
            videoSurface = new MvSurfaceView(getActivity());
            videoSurface.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            videoSurface.getHolder().addCallback(surfaceCallback);
            videoSurface.setFocusable(true);
            videoSurface.setFocusableInTouchMode(true);
            videoSurface.requestFocus();
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            videoSurface.setLayoutParams(lp);
            videoSurface.setBackgroundColor(Color.TRANSPARENT);
            addVideoSurface(videoSurface, lp);
            // Places the video surface in the media overlay layer, in front of a window's regular
            // surface views.
            videoSurface.setZOrderMediaOverlay(true);
            mvView.refresh();
            showVideoView();
            videoSurface.requestLayout();
            videoSurface.invalidate();
            videoSurface.requestFocus();
        }

        // A failed address request counts as a stall, so repeated failures for one MV count toward
        // the stallCount limit in onError.
        @Override
        public void onUrlError(int httpCode) {
            pendingUrlTag = "";
            isPartialCache = false;
            Logger2.error(Tag, "get mv antistealingurl error:" + httpCode);
            countStall();
            mvView.setState(PlayState.ERROR);
        }

        @Override
        public void onExit(boolean isTimeout) {
            exitMv();
        }

    };

    /**
     * resumeFragment uses this to skip loadMvUrl on its first call.
     */
    private boolean firstResume = true; // 第一次resume时不加载
    private int networkRetryCount = 0;
    /**
     * Starts as true so that the first playback is not paused. pauseFragment records whether the
     * player was playing, and onStateChanged uses that value once.
     */
    private boolean wasPlayingOnPause = true;


    /**
     * Lets the controller know a seek has finished, for example to clear a buffering state set by
     * seekTo.
     */
    private MediaPlayer.OnSeekCompleteListener seekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mediaPlayer) {
            mvView.onSeekComplete();
        }
    };

    /**
     * Events from the player; onError and onStateChanged do nothing once the view has been
     * destroyed.
     */
    private BasePlayer.PlayerListener playerListener = new BasePlayer.PlayerListener() {
        @Override
        public boolean onError(BasePlayer mp, int what, int extra) {
            if (destroyed) {
                Logger2.debug(Tag, "onError, " + what + "--->" + extra);
                Logger2.debug(Tag, "onError, mvFrag 已经退出，不在处理错误");
                return false;
            }
            Logger2.debug(Tag, "onError, " + what + "--->" + extra);
            // A malformed-media error is taken as a broken local cache file, so the cache for this
            // MV and format is deleted before any retry.
            if ((what == MediaPlayer.MEDIA_ERROR_UNKNOWN || what == 260) && extra == MediaPlayer.MEDIA_ERROR_MALFORMED) {
                // 本地缓存出错，删除缓存
                MvBean curMv = MvManager.getInstance().getCurrentBean();
                MvCacheManager.getCache().deleteCache(curMv, quality);
            }
            countStall();
            if (stallCount > 3) {
                // 连续失败时直接显示错误
                mvView.onError(what, extra);
                return true;
            }

            // A position above zero means playback had already started, so the controller shows
            // buffering rather than the initial preparing state.
            if (currentPosition > 0) {
                mvView.setState(PlayState.BUFFERING);
            } else {
                mvView.setState(PlayState.PREPAREING);
            }
            // With MEDIA_ERROR_IO the stream broke mid-play. The current position becomes the resume
            // point, and the cache layer is asked to switch source from there instead of
            // restarting from zero.
            if ((what == MediaPlayer.MEDIA_ERROR_UNKNOWN || what == 260 || what == 261) && extra == MediaPlayer.MEDIA_ERROR_IO) {
                // 从出错的位置继续播放
                saveSeekPosition(currentPosition);
                Logger2.debug(Tag, "onError  position:" + seekPosition + "--->");
                EventCenter.getInstance().post(new EventCenter.EventListener() {
                    @Override
                    public void run() {
                        switchingSource = true;
                        boolean switched = MvCacheManager.getCache().switchSource(
                                MvManager.getInstance().getCurrentBean(), quality, currentPosition);
                        if (!switched) {
                            mvView.onError(what, extra);
                        }
                    }
                });

                // If the cache layer cannot switch source, the error is shown on the controller at
                // once.
                Logger2.debug("MVCache", seekPosition + "###2###--------------OnErrorListener----" + what + "-" + extra + "-----######" + mp.getState());
            } else {
                // Errors other than I/O drop the cache and restart the whole load, including a new
                // player and a new address request.
                MvCacheManager.getCache().deleteCache(MvManager.getInstance().getCurrentBean(), quality);
                loadMvUrl();
            }
            return true;
        }

        // duration is read once the media is prepared, when the length is known.
        @Override
        public void onPrepared(BasePlayer mp) {
            Logger2.debug(Tag, "onPrepared");
            VideoPlayer player = getPlayer();
            // The player is started here only when its target state is playing. Otherwise start
            // is left to the surfaceCreated path.
            if (player.getTargetState() == BasePlayer.STATE_PLAYING) {
                startPlayer(player);
            }
            duration = player.getDuration();
            preparing = false;
        }

        // Runs on every player state change and drives the controller's state.
        @Override
        public void onStateChanged(BasePlayer mp) {
            if (destroyed) {
                Logger2.debug(Tag, "onStateChanged, mvFrag 已经退出，不在处理消息通知");
                return;
            }
            updateProgress();
            VideoPlayer player = getPlayer();
            if (player.getState() == BasePlayer.STATE_PLAYING) {
                playing = true;
                // -2 keeps onTimer from counting timeouts while the video plays, and reaching the
                // playing state clears the stall count for this MV.
                timeoutCounter = -2;
                stallCount = 0;
                // A video that the user paused before pauseFragment stays paused after resume.
                if (!wasPlayingOnPause) {
                    wasPlayingOnPause = true;
                    player.pause();
                }
                mvView.setState(PlayState.PLAYING);
            } else if (player.getState() == BasePlayer.STATE_PREPARING) {
                if (currentPosition > 0) {
                    mvView.setState(PlayState.BUFFERING);
                } else {
                    mvView.setState(PlayState.PREPAREING);
                }
            }

            // Checked apart from the state branches above, so a completed player always leaves the
            // controller in COMPLETED with playing cleared.
            if (player.isCompleted()) {
                Logger2.error(Tag, "mv complete");
                mvView.setState(PlayState.COMPLETED);
                playing = false;
            }
        }

        @Override
        public void onVideoSizeChanged(BasePlayer mp, int width, int height) {
            adjustVideoSize(width, height);
        }

        @Override
        public void onBufferingUpdate(BasePlayer mp, int percent) {
            mvView.onBufferingUpdate(percent);
        }

        @Override
        public void onInfo(BasePlayer mp, int what, int extra) {
        }

        @Override
        public void onStopped(BasePlayer mp) {

        }

    };
    /**
     * Size of the video that adjustVideoSize last laid out on the current surface; zero means no
     * layout has been computed yet.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;
    private int marginLeft = 0;
    private int marginTop = 0;

    /**
     * Together with lastTaskId this lets onTimer re-request the address once per MV.
     * markTaskPending sets it, and checkSameTask clears it when the MV id changes.
     */
    private boolean timeoutFired = false; // 是否已经触发了超时事件
    private long lastTaskId = 0;
    /**
     * Never reset in this class, so the no-seek toast appears once for the life of the fragment.
     */
    boolean bufferWarningShown = false;
    boolean resetPending = false;
    boolean switchingSource = false;

    /**
     * 释放播放器并重新请求播放地址
     */
    private void restartPlayback() {
        quality = QUALITYTYPE_HIGH;
        preparing = true;
        resetPending = false;
        getPlayer().stopPlayback();
        player = null;
        requestMvUrl();
    }

    /**
     * 计算当前的缓存百分比
     *
     * @return 0-100
     */
    private int getBufferPercent() {
        if (isCacheSource) {
            if (isPartialCache) {
                String path = MvCacheManager.getCache().getCachePath(MvManager.getInstance().getCurrentBean(), quality);
                if (!TextUtils.isEmpty(path)) {
                    File f = new File(path);
                    if (f.exists()) {
                        return (int) (1.0f * f.length() / MvManager.getInstance().getCurrentBean().fileSize * 100f);
                    }
                }

                return 0;
            } else {
                return 100;
            }
        }

        VideoPlayer player = getPlayer();
        if (player != null) {
            return player.getBufferPercentage();
        }
        return 0;
    }

    /**
     * Sets timeoutCounter to 0 so that onTimer starts timing the request.
     */
    private void requestMvUrl() {
        MvBean curMv = MvManager.getInstance().getCurrentBean();
        if (curMv == null) {
            return;
        }

        Logger2.debug(Tag, "requestMvUrl");
        timeoutCounter = 0;
        MvCacheManager.getCache().requestUrl(curMv, quality);
    }

    /**
     * The per-format resume points mp4SeekPosition and otherSeekPosition are left as they are.
     */
    private void resetState() {
        seekPosition = 0;
        playing = false;
        duration = 0;
        currentPosition = 0;
        isCacheSource = false;
    }

    protected long lastBeanId = 0;
    protected int stallCount = 0;
    protected boolean forceNext = false;
    protected boolean hasSwitchedNext = false;

    /**
     * Counts failures per MV: a new id records that id with count 0, and a repeated id adds one.
     * Nothing is counted while there is no current bean.
     */
    protected void countStall() {
        MvBean curMv = MvManager.getInstance().getCurrentBean();
        if (curMv != null) {
            if (lastBeanId != curMv.id) {
                lastBeanId = curMv.id;
                stallCount = 0;
            } else {
                ++stallCount;
            }
        }
    }

    protected boolean stallTimerActive = false;

    // 确保有一个播放器
    void ensurePlayer() {
        getPlayer();
    }

    public void clearVideoView() {
        mvContainer.removeAllViews();
        mvContainer.setVisibility(View.GONE);
    }

    /**
     * Synchronized lazy creation. The result is never null, because a missing player is created
     * before it is returned.
     */
    synchronized VideoPlayer getPlayer() {
        if (player == null) {
            player = VideoPlayer.create();
            player.setPlayerListener(playerListener);
            player.setOnSeekCompleteListener(seekCompleteListener);
            player.setContext(getActivity());
        }
        return player;
    }

    /**
     * Also sets duration to 0 so that the value from the previous MV is not shown until onPrepared
     * reads the new one.
     */
    void initSurfaceCallback() {
        surfaceCallback = new SurfaceCallback();
        duration = 0;
        getPlayer(); // 确保有一个播放器
    }

    protected boolean isMp4Quality() {
        return QUALITYTYPE_HIGH.equals(quality);
    }

    /**
     * Saves the resume point, also as the one of the current format that a partial cache file reads.
     */
    private void saveSeekPosition(int position) {
        seekPosition = position;
        if (isMp4Quality()) {
            mp4SeekPosition = position;
        } else {
            otherSeekPosition = position;
        }
    }

    /**
     * 请求当前MV的播放地址并开始播放
     */
    public void loadMvUrl() {
        Logger2.info(Tag, "loadMVUrl in, thread id:" + Thread.currentThread().getId());

        isCacheSource = false;
        quality = QUALITYTYPE_HIGH;
        // The timer is started before the early returns, so progress and timeout ticks run even
        // when no MV can be loaded.
        retryHelper.start(tickIntervalMs);
        MvPlaylist playList = MvManager.getInstance().getPlaylist();
        if (playList == null) {
            return;
        }

        final MvBean curMv = playList.getCurBean();
        if (curMv == null || StringUtil.isEmpty(curMv.getUrl())) {
            ToastUtil.showShort("该视频无法播放");
            return;
        }
        Uri uri = MvCacheManager.getDownloads().getDownloadUri(curMv, quality);
        String cache = MvCacheManager.getCache().getCachePath(curMv, quality);
        if (uri != null || !TextUtils.isEmpty(cache)) {
            networkRetryCount = 0;
            restartPlayback();
            return;
        }

        if (NetworkUtil.isConnected()) {
            networkRetryCount = 0;
            if (NetworkUtil.isMobile()) {
                ToastUtil.showShort("当前正在使用移动网络，请注意流量");
            }
            restartPlayback();
        } else {

            if (++networkRetryCount > MAX_NETWORK_RETRY && getActivity() != null) {
                new AlertDialog.Builder(getActivity()).setMessage("当前网络不可用，建议您播放已下载资源。")
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling the offline dialog leaves the player entirely.
                                exitMv();
                            }
                        }).show();
            } else {
                Logger2.debug(Tag, "no network, try next one, times:" + networkRetryCount);
                // 网络不可用，尝试下一个
                playNextSource();
            }
        }
    }



    /**
     * stop clears the surface and state first, so the host's next item starts from position 0.
     */
    public void playNextSource() {
        stop();
        mvHost.next();
    }

    /**
     * Saves the resume point and hands the old player to TaskExecutor to be stopped, then drops
     * the fields. resumeFragment later rebuilds everything through loadMvUrl. It also forces
     * portrait and clears fullscreen, so the host returns to its normal layout.
     */
    public void pauseFragment() {
        Logger2.debug(Tag, "fragment pasue");
        retryHelper.stop();
        ensurePlayer();
        VideoPlayer player = getPlayer();
        // A stopped player's position is not saved as the resume point.
        if (player.getState() != BasePlayer.STATE_STOPPED) {
            saveSeekPosition(player.getCurrentPosition());
        }
        // Read once by onStateChanged after resume, which pauses the new player again if this was
        // false.
        wasPlayingOnPause = player.isPlaying();
        /*
         * 在线程池中停止播放器
		 */
        TaskExecutor.execute(TaskExecutor.ExecuteMode.IMMEDIATELY, new PlayerReleaseTask(player));
        this.player = null;
        surfaceCallback = null;
        if (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setFullscreenFlag(false);
        clearVideoView();
    }

    /**
     * Holds the player only weakly. If the player has already been collected when the task runs,
     * nothing is stopped.
     */
    private static class PlayerReleaseTask implements Runnable {

        private WeakReference<VideoPlayer> playerRef;

        public PlayerReleaseTask(VideoPlayer player) {
            playerRef = new WeakReference<VideoPlayer>(player);
        }

        @Override
        public void run() {
            if (playerRef.get() != null) {
                playerRef.get().stopPlayback();
            }
        }
    }

    /**
     * Restarts the tick timer on every resume. Only the first call skips loading.
     */
    public void resumeFragment() {
        Logger2.debug(Tag, "fragment resume");
        retryHelper.start(tickIntervalMs);
        if (firstResume) {
            firstResume = false;
            return;
        }
        // Playback starts later, on the new surface, and onStateChanged then pauses it again if it
        // was paused before.
        loadMvUrl();
    }

    /**
     * Removing the callback first keeps a late surfaceCreated on the old surface from opening the
     * pending URI.
     */
    public void exitMv() {
        if (videoSurface != null) {
            videoSurface.getHolder().removeCallback(surfaceCallback);
        }
        MvCacheManager.getCache().release();
        mvHost.exitPlayer();
    }

    /**
     * Only updates while the fragment is resumed and the player is playing. The values are read
     * here, and the controller update is posted through EventCenter.
     */
    void updateProgress() {
        if (!isResumed()) {
            return;
        }
        final VideoPlayer player = getPlayer();
        if (player.isPlaying()) {
            currentPosition = player.getCurrentPosition();
            if (null != mvView) {
                EventCenter.getInstance().post(new EventCenter.EventListener() {
                    @Override
                    public void run() {
                        mvView.setProgress(currentPosition);
                        mvView.setDuration(player.getDuration());
                    }
                });
            }
        }
    }

    public void showVideoView() {
        mvContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public int getDuration() {
        return getPlayer().getDuration();
    }

    /**
     * Margins that adjustVideoSize computed for the current surface; they are 0 until the first
     * size change after playUri.
     */
    @Override
    public int getOriLeftMargin() {
        return marginLeft;
    }

    @Override
    public int getOriTopMargin() {
        return marginTop;
    }

    @Override
    public int getPlayProgress() {
        return getPlayer().getCurrentPosition();
    }

    @Override
    public View getVideoView() {
        return videoSurface;
    }

    @Override
    public boolean isPlaying() {
        return getPlayer().getState() == BasePlayer.STATE_PLAYING;
    }

    @Override
    public boolean canSeek() {
        return true;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    /**
     * 负责控制surface
     */
    class SurfaceCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Logger2.debug(Tag, "surfaceChanged");
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Logger2.debug(Tag, "surfaceCreated");
            VideoPlayer player = getPlayer();
            if (player != null) {
                if (pendingUri != null) {
                    player.setDisplay(holder);
                    player.open(pendingUri);
                    // The saved resume point is applied right after open and before start, so a
                    // restore or partial-cache resume begins at seekPosition instead of 0.
                    if (seekPosition != 0) {
                        player.seekTo(seekPosition);
                    }
                    startPlayer(player);
                    if (mvView != null) {
                        mvView.refresh();
                    }
                    // Timing restarts when the player opens, so the 12 and 32 tick limits in
                    // onTimer count from here.
                    timeoutCounter = 0;
                }
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    }

    /**
     * Surface that leaves touch and trackball events unconsumed, so other handlers receive them.
     */
    class MvSurfaceView extends SurfaceView {
        public MvSurfaceView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        public MvSurfaceView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public MvSurfaceView(Context context) {
            super(context);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            return super.onKeyDown(keyCode, event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onTrackballEvent(MotionEvent event) {
            return false;
        }

        /**
         * getDefaultSize falls back to the video size only for an UNSPECIFIED spec. With the
         * MATCH_PARENT params used here, the parent's size is used. Calling getPlayer creates a
         * player if none exists.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            VideoPlayer player = getPlayer();
            if (player != null) {
                int videoWidth = player.getVideoWidth();
                int videoHeight = player.getVideoHeight();
                int width = getDefaultSize(videoWidth, widthMeasureSpec);
                int height = getDefaultSize(videoHeight, heightMeasureSpec);
                setMeasuredDimension(width, height);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    /**
     * The cache layer is initialised and the listener registered before any address request can be
     * made.
     */
    @Override
    public void onAttach(Activity activity) {
        mvHost = (MvHostActivity) activity;
        MvCacheManager.getCache().init();
        EventCenter.getInstance().addObserver(EventType.OBSERVER_MVCACHE, cacheListener);
        super.onAttach(activity);
    }

    /**
     * A recreated view clears destroyed so that player and timer callbacks are handled again. The
     * host supplies the controller, and bindBean fills in the current title and duration.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        destroyed = false;
        View root = inflater.inflate(R.layout.fragment_duo_video_player, container, false);
        mvContainer = root.findViewById(R.id.mv_video_view);
        mvView = ((MvHostActivity) getActivity()).createController(this, MvSource.Melnodex);
        bindBean(MvManager.getInstance().getCurrentBean());
        return root;
    }

    /**
     * Setting destroyed makes late player callbacks and timer ticks return early.
     */
    @Override
    public void onDestroyView() {
        if (null != retryHelper)
            retryHelper.stop();
        destroyed = true;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        EventCenter.getInstance().removeObserver(EventType.OBSERVER_MVCACHE, cacheListener);
        super.onDetach();
    }

    /**
     * Compares the target as a percent of duration with what is buffered. For example, with
     * duration 200000 and 40 percent buffered, 50000 is 25 percent and seeks directly. 160000 is
     * 80 percent and only seeks if the cache can prepare a seek. The method returns true only in
     * that out-of-buffer case, where the controller is set to BUFFERING.
     */
    @Override
    public boolean seekTo(int newProgress) {
        int dstPlayPercent = 0;
        VideoPlayer player = getPlayer();
        if (player != null) {
            int duration = player.getDuration();
            int bufferPercent = getBufferPercent();
            dstPlayPercent = (int) ((1.0f * newProgress / duration) * 100);
            Logger2.debug(Tag, "changeProgress, bufPercent:" + bufferPercent + ", playPercent:" + dstPlayPercent);

            // A target at or past the end is ignored.
            if (dstPlayPercent >= 100) {
                return false;
            }

            if (dstPlayPercent <= bufferPercent) {
                int seekPos = newProgress < 0 ? 0 : newProgress;
                Logger2.error("SeekTo", "track seeTo::" + newProgress);
                player.seekTo(seekPos);
                player.start();
                return false;
            } else {
                // Capped at the duration before the seek.
                newProgress = newProgress > duration ? duration : newProgress;
                if (MvCacheManager.getCache().isSeekable()) {
                    MvCacheManager.getCache().prepareSeek();
                    currentPosition = newProgress;
                    player.seekTo(newProgress);
                    player.start();
                    Logger2.debug("SeekTo", "at buffer outter:" + dstPlayPercent + ">" + bufferPercent + ",but <"
                            + duration);
                    mvView.setState(PlayState.BUFFERING);
                    return true;
                } else {
                    if (!bufferWarningShown) {
                        bufferWarningShown = true;
                        ToastUtil.showShort("无法调整进度，请下载完成后重试");
                    }
                }
            }
        }

        return false;
    }

    @Override
    public void stop() {
        Logger2.debug(Tag, "Stop play mv");
        getPlayer().stopPlayback();
        clearVideoView();
        resetState();
    }

    /**
     * Sets or clears only the fullscreen bit and keeps the window's other flags.
     */
    private void setFullscreenFlag(boolean flag) {
        Window window = getActivity().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        if (flag) {
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        window.setAttributes(params);
    }

    @Override
    public void playCurrent() {
        playNext(MvManager.getInstance().getCurrentBean());
    }

    /**
     * Each tick updates progress, then returns if an error is shown or the player is playing.
     * Otherwise it counts toward the timeouts. For example, with 1000 ms ticks, tick 13
     * re-requests the address once for this MV, ticks 14 to 32 do nothing, and tick 33 shows an
     * error and sets the counter to -1.
     */
    @Override
    public void onTimer() {
        updateProgress();
        if (mvView.hasError()) {
            return;
        }
        if (getPlayer() != null && getPlayer().isPlaying()) {
            return;
        }

        // 防止停止播放后定时器还在检测超时
        if (destroyed) {
            Logger2.debug(Tag, "onTimer, Frg has destroyed, return");
            retryHelper.stop();
            return;
        }

        if (timeoutCounter >= 0) {
            timeoutCounter++;
            MvBean curMv = MvManager.getInstance().getCurrentBean();
            // checkSameTask returns true after markTaskPending, so the request is sent only once
            // per MV. Later ticks fall through to the 32-tick check.
            if (timeoutCounter > BUFFER_TIMEOUT_MS / tickIntervalMs
                    && curMv != null && !checkSameTask(curMv.id)) {
                // 超时后重新请求一次播放地址
                MvCacheManager.getCache().requestUrl(curMv, quality);
                // This request does not reset timeoutCounter, so the 32-tick limit keeps counting
                // from the original start.
                markTaskPending(curMv.id);
            } else if (timeoutCounter > MAX_WAIT_TIMEOUT_MS / tickIntervalMs) {
                timeoutCounter = -1;
                Logger2.error("mvtrace", "playNextMv");
                countStall();
                if (null != mvView) {
                    mvView.setState(PlayState.ERROR);
                }
                // Clearing the flag lets a later load of the same MV re-request the address once
                // more.
                timeoutFired = false;
            }
        }
    }


    /**
     * 删除缓存并重新播放当前MV
     */
    @Override
    public void retryPlay() {
        Logger2.debug(Tag, "retryPlay");
        MvCacheManager.getCache().deleteCache(MvManager.getInstance().getCurrentBean(), quality);
        loadMvUrl();
    }

    /**
     * Only logs the source label passed in, for example network, download, finish_cache or
     * unfinish_cache, when a current bean exists.
     */
    private void logStartPlay(String statType) {
        MvPlaylist list = MvManager.getInstance().getPlaylist();
        MvBean playingMv = list.getCurBean();
        if (playingMv != null) {
            Logger2.error("startPlay", "logStartPlay:" + statType);
        }
    }

    @Override
    public boolean onBackKey(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Logger2.debug(Tag, "KEYCODE_BACK");
            exitMv();
            return true;
        }
        return false;
    }

    /**
     * Lays the video out as if on a landscape screen, with the long side across. For a 1080 by
     * 1920 screen, a 640 by 480 video gets left and right margins of (1920 - 1080*640/480)/2 =
     * 240, and a 1920 by 800 video gets top and bottom margins of (1080 - 800)/2 = 140.
     */
    public void adjustVideoSize(final int curVideoWidth, final int curVideoHeight) {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point realSize = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            display.getRealSize(realSize);
        else display.getSize(realSize);

        int screenWidth = realSize.x, screenHeight = realSize.y;
        // screenWidth 取短边，screenHeight 取长边
        if (screenWidth >= screenHeight) {
            int temp = screenWidth;
            screenWidth = screenHeight;
            screenHeight = temp;
        }

        // The layout is computed only for the first nonzero size on each surface; playUri resets
        // videoWidth and videoHeight.
        if (curVideoWidth != 0 && videoWidth == 0 && videoHeight == 0) {
            double screenRatio = 1.0 * screenWidth / screenHeight;
            double videoRatio = 1.0 * curVideoHeight / curVideoWidth;

            final RelativeLayout.LayoutParams videoIvLp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // Compares the screen's short-to-long ratio with the video's height-to-width ratio. A
            // larger screen ratio means the video is relatively wider, so bars go above and below.
            if (screenRatio > videoRatio) {
                // 上下留边
                int topMargin = (screenWidth - screenHeight * curVideoHeight / curVideoWidth) / 2;
                videoIvLp.setMargins(0, topMargin, 0, topMargin);
                marginTop = topMargin;
            } else {
                // 左右留边
                int leftMargin = (screenHeight - screenWidth * curVideoWidth / curVideoHeight) / 2;
                videoIvLp.setMargins(leftMargin, 0, leftMargin, 0);
                marginLeft = leftMargin;
            }
            videoSurface.setLayoutParams(videoIvLp);
            videoHeight = curVideoHeight;
            videoWidth = curVideoWidth;
            if (mvView != null) {
                TaskExecutor.runOnMain(new Runnable() {

                    @Override
                    public void run() {
                        mvView.refresh();
                    }
                });
            }
        }

        // The surface buffer is sized to the video on every nonzero report, even when the layout
        // is not computed again.
        if (videoSurface != null && curVideoWidth != 0 && curVideoHeight != 0) {
            videoSurface.getHolder().setFixedSize(curVideoWidth, curVideoHeight);
        }
    }

    /**
     * The controller decides when the player may start, and the start only happens in its
     * callback.
     */
    private void startPlayer(final VideoPlayer mediaPlayer) {
        mvView.requestStart(new ResultCallback<Object>() {
            @Override
            public Object onResult(Object msg, Object obj) {
                mediaPlayer.start();
                return null;
            }
        });
    }

    /**
     * Returns whether the timeout re-request was already sent for this MV id. A new id records the
     * id and clears the flag.
     */
    private boolean checkSameTask(long taskId) {
        if (lastTaskId != taskId) {
            lastTaskId = taskId;
            timeoutFired = false;
        }
        return timeoutFired;
    }

    /**
     * Clipping keeps the surface inside the container when adjustVideoSize gives it margins.
     */
    public void addVideoSurface(final MvSurfaceView videoSurface, RelativeLayout.LayoutParams lp) {
        mvContainer.setClipChildren(true);
        mvContainer.addView(videoSurface, lp);
    }

    public void bindBean(MvBean bean) {
        if (bean != null && mvView != null) {
            mvView.setTitle(bean.title);
            mvView.setDuration(bean.duration);
        }
    }

    /**
     * Marks the timeout re-request as sent for this MV id, so onTimer does not send it again.
     */
    private void markTaskPending(long taskId) {
        if (lastTaskId != taskId) {
            lastTaskId = taskId;
        }
        timeoutFired = true;
    }

    @Override
    public void togglePlayPause() {
        VideoPlayer player = getPlayer();
        if (null == player) return;
        if (player.getState() == BasePlayer.STATE_PLAYING) {
            player.pause();
        } else {
            player.resume();
        }
    }

    /**
     * Clears the resume point for the current format only, through saveSeekPosition(0), then stops
     * the player and reloads. On mobile data, forceNext and hasSwitchedNext are set only the first
     * time.
     */
    private void playNext(MvBean mvBean) {
        if (mvBean == null) {
            return;
        }

        bindBean(mvBean);
        saveSeekPosition(0);
        currentPosition = 0;
        if (NetworkUtil.isMobile() && !hasSwitchedNext) {
            hasSwitchedNext = true;
            forceNext = true;
        }
        getPlayer().stopPlayback();
        Logger2.debug(Tag, "playNext");
        loadMvUrl();
    }

}
