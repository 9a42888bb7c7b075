/*
 * Tests VideoPlayActivity and its subclasses against media players faked by ShadowMediaPlayer and
 * a real loopback HTTP server that serves every MV. Each response is 64 KiB: the first KiB is sent
 * at once and the rest only after the hold latch opens, so a test can keep a download in progress.
 * The helpers wait for the player fragment to make a new surface, fire that surface's callbacks by
 * hand and return the newest player, which is how each test follows a switch of source. The
 * server's hit count tells whether a play came from the URL, the cache or a download.
 */
package com.melnodex.video.ui.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melnodex.video.cache.MvCacheManager;
import com.melnodex.video.config.AppConfig;
import com.melnodex.video.storage.StoragePaths;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import shoujiduoduo.duovideolib.R;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Counts every request the server receives, whatever the path.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * The default count of zero lets responses finish at once; it is volatile because the server
     * thread reads it while a test swaps in a latch of one.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);
    /**
     * Every player created, in order, so the last one belongs to the newest surface.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Read each time a source is set; a negative value keeps preparation from completing on its
     * own, which the buffering timeout test needs.
     */
    private int preparationDelay = 0;
    private ActivityController<? extends VideoPlayActivity> controller;
    private VideoPlayActivity activity;

    @Before
    public void setUp() throws Exception {
        // The device's part: media info for every source, and MV bytes from a loopback server.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(120000, preparationDelay));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
        // Port 0 lets the system pick a free port, and binding to loopback keeps the server local.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            hits.incrementAndGet();
            byte[] body = new byte[64 * 1024];
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                // The first KiB is flushed so the client sees data arrive before the handler
                // blocks on hold.
                out.write(body, 0, 1024);
                out.flush();
                hold.await();
                out.write(body, 1024, body.length - 1024);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        // MV URLs are built from this base, so every fetch reaches the local server; the trailing
        // slash lets paths such as mv/101.mp4 be appended directly.
        AppConfig.MV_SERVER = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        // Opening the latch first lets any handler still blocked finish writing before the
        // activity, cache and server are shut down.
        hold.countDown();
        // Only an activity that is still alive is driven through pause, stop and destroy.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        MvCacheManager.getCache().release();
        server.stop(0);
    }

    private void open(Class<? extends VideoPlayActivity> type, int cid) {
        // setup runs the activity through create, start and resume, with the channel id in the cid
        // extra.
        controller = Robolectric.buildActivity(type, new Intent(app, type).putExtra("cid", cid)).setup();
        activity = controller.get();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to five seconds, running the main looper on each round so work posted by
        // the download thread takes effect; a false condition past the deadline fails the test.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private static void assertNear(int expected, int actual) {
        // Allows under 100 ms of drift, because a shadow player's position advances with shadow
        // time.
        assertTrue(actual + " is not near " + expected, Math.abs(actual - expected) < 100);
    }

    private static void idleSeconds(int seconds) {
        // Moving the main looper's clock forward also moves a started shadow player's position,
        // for example by 5000 ms for five seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Waits for a new video surface, then creates it as the device does; returns its player. */
    private ShadowMediaPlayer surfaceCreated(View old) throws InterruptedException {
        // Passing the previous surface keeps the wait going until the fragment has replaced it;
        // null accepts the first surface.
        waitFor(() -> activity.frg.getVideoView() != null && activity.frg.getVideoView() != old);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.frg.getVideoView()).getFakeSurfaceHolder();
        // The callbacks are copied because a callback may add or remove callbacks while the list
        // is being walked.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        ShadowLooper.idleMainLooper();
        // The newest player is taken as the one bound to this surface.
        return players.get(players.size() - 1);
    }

    private File cached(long id) {
        // Cache files are named from the MV id, for example 101_MP4.mp4 for MV 101.
        return new File(StoragePaths.getDir(StoragePaths.DIR_MV_CACHE), id + "_MP4.mp4");
    }

    private boolean loadingShown() {
        // isShown also requires every ancestor to be visible, unlike the error check below, which
        // reads only the view's own visibility.
        return activity.findViewById(R.id.mv_state).isShown();
    }

    private boolean errorShown() {
        return activity.findViewById(R.id.mv_error).getVisibility() == View.VISIBLE;
    }

    @Test
    public void playsFromTheUrlThenFromTheCacheThenFromADownload() throws Exception {
        // Channel 1 starts with MV 101, streamed from its URL while the full 64 KiB is written to
        // the cache.
        open(VideoPlayActivity.class, 1);
        ShadowMediaPlayer player = surfaceCreated(null);
        assertEquals(Uri.parse(AppConfig.MV_SERVER + "mv/101.mp4"), player.getSourceUri());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        waitFor(() -> cached(101).length() == 64 * 1024);

        // Replaying the same MV must now use the cache file, with no second request.
        activity.frg.playCurrent();
        assertEquals(Uri.fromFile(cached(101)), surfaceCreated(activity.frg.getVideoView()).getSourceUri());
        assertEquals(1, hits.get());

        activity.frg.adjustVideoSize(1280, 720);

        // An MV already in the download directory is played from there, even when the file is
        // empty, so the hit count stays at one.
        File download = new File(StoragePaths.getDir(StoragePaths.DIR_DOWNLOAD), "102_MP4.mp4");
        assertTrue(download.createNewFile());
        activity.next();
        assertEquals(Uri.fromFile(download), surfaceCreated(activity.frg.getVideoView()).getSourceUri());
        assertEquals(1, hits.get());

        // Turned as asked, not recreated: 1280x720 fits the full 470x320 screen.
        RuntimeEnvironment.setQualifiers(activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? "+land" : "+port");
        controller.configurationChange(app.getResources().getConfiguration());
        activity.frg.adjustVideoSize(1280, 720);
        ShadowLooper.idleMainLooper();
        assertEquals("470x264", activity.frg.getVideoView().getWidth() + "x" + activity.frg.getVideoView().getHeight());
    }

    @Test
    public void pauseAndResumeContinueWhereItWas() throws Exception {
        // Holding the download keeps MV 201 as a partial file when the activity resumes.
        hold = new CountDownLatch(1);
        open(VideoPlayActivity.class, 2);
        ShadowMediaPlayer player = surfaceCreated(null);
        idleSeconds(5);
        int position = player.getCurrentPositionRaw();
        assertTrue(position >= 5000);

        View surface = activity.frg.getVideoView();
        // Pausing and resuming replaces the surface, so the next player is found by waiting for a
        // different one.
        controller.pause().resume();
        ShadowMediaPlayer resumed = surfaceCreated(surface);
        // From the file still being fetched.
        assertTrue(resumed.getSourceUri().getPath().endsWith("201_MP4.part"));
        assertTrue(resumed.getCurrentPositionRaw() >= position);
        assertNear(position, resumed.getCurrentPositionRaw());
        assertEquals(ShadowMediaPlayer.State.STARTED, resumed.getState());

        // Paused by the user, it stays paused after pause and resume.
        activity.findViewById(R.id.mv_play_pause).performClick();
        surface = activity.frg.getVideoView();
        controller.pause().resume();
        resumed = surfaceCreated(surface);
        // A pause made by the user must survive the cycle: the new player stays paused and the
        // button shows its play text until toggled.
        assertEquals(ShadowMediaPlayer.State.PAUSED, resumed.getState());
        assertEquals("播放", ((TextView) activity.findViewById(R.id.mv_play_pause)).getText().toString());
        activity.frg.togglePlayPause();
        assertEquals(ShadowMediaPlayer.State.STARTED, resumed.getState());
    }

    @Test
    public void seeksInsideTheBufferAndRefusesPastItWhileFetching() throws Exception {
        hold = new CountDownLatch(1);
        open(VideoPlayActivity.class, 1);
        ShadowMediaPlayer player = surfaceCreated(null);
        // seekTo returns true only when it starts rebuffering; a seek to 1000 ms falls inside the
        // data already fetched and is applied at once.
        assertFalse(activity.frg.seekTo(1000));
        ShadowLooper.idleMainLooper();
        assertNear(1000, player.getCurrentPositionRaw());

        // Toasts are reset so the next read reflects only this seek.
        ShadowToast.reset();
        assertFalse(activity.frg.seekTo(60000));
        ShadowLooper.idleMainLooper();
        assertEquals("无法调整进度，请下载完成后重试", ShadowToast.getTextOfLatestToast());
        // A second refused seek must not show the toast again.
        ShadowToast.reset();
        assertFalse(activity.frg.seekTo(60000));
        ShadowLooper.idleMainLooper();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(player.getCurrentPositionRaw() < 60000);

        // Once the fetch is done, a seek past the buffer rebuffers there.
        hold.countDown();
        waitFor(() -> cached(101).exists());
        // Once the file is complete, 60000 ms can be reached, so seekTo rebuffers and shows the
        // loading view until the looper runs.
        assertTrue(activity.frg.seekTo(60000));
        assertTrue(loadingShown());
        ShadowLooper.idleMainLooper();
        assertNear(60000, player.getCurrentPositionRaw());
        assertFalse(loadingShown());
        // The player's buffering info events drive the same loading view on and off.
        player.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertTrue(loadingShown());
        player.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertFalse(loadingShown());
    }

    @Test
    public void playerErrorsReloadSwitchSourceAndFinallyShowTheError() throws Exception {
        open(VideoPlayActivity.class, 1);
        surfaceCreated(null);
        // Waiting for the first download means the replay comes from the cache file.
        waitFor(() -> cached(101).exists());
        activity.frg.playCurrent();
        ShadowMediaPlayer player = surfaceCreated(activity.frg.getVideoView());

        // A broken cache file is deleted, so the MV reloads from its URL.
        player.invokeErrorListener(1, -1007);
        player = surfaceCreated(activity.frg.getVideoView());
        assertEquals(Uri.parse(AppConfig.MV_SERVER + "mv/101.mp4"), player.getSourceUri());
        assertEquals(2, hits.get());
        waitFor(() -> cached(101).exists());

        // A stream broken mid-play switches source from where it was.
        idleSeconds(3);
        int position = player.getCurrentPositionRaw();
        // -1004 is MediaPlayer.MEDIA_ERROR_IO; the cache file has been completed again by now, so
        // the switch lands on it near the position reached after three seconds.
        player.invokeErrorListener(1, -1004);
        ShadowMediaPlayer switched = surfaceCreated(activity.frg.getVideoView());
        assertEquals(Uri.fromFile(cached(101)), switched.getSourceUri());
        assertNear(position, switched.getCurrentPositionRaw());

        // The error view must stay hidden through the first three of these I/O errors and appear
        // only after the fourth.
        for (int i = 0; i < 4; i++) {
            assertFalse(errorShown());
            switched.invokeErrorListener(1, -1004);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(errorShown());

        // Retry hides the error and starts a fresh request, the server's third hit.
        activity.findViewById(R.id.mv_retry).performClick();
        assertFalse(errorShown());
        waitFor(() -> hits.get() == 3);
    }

    @Test
    public void bufferingTimeoutRequestsTheUrlOnceThenShowsTheError() throws Exception {
        preparationDelay = -1;
        hold = new CountDownLatch(1);
        open(VideoPlayActivity.class, 1);
        surfaceCreated(null);
        View surface = activity.frg.getVideoView();
        // No switch happens within 12 seconds, but one more second passes the buffering timeout
        // and a new surface appears for the URL retry.
        idleSeconds(12);
        assertSame(surface, activity.frg.getVideoView());
        idleSeconds(1);
        waitFor(() -> activity.frg.getVideoView() != surface);
        View again = activity.frg.getVideoView();

        // The retried source gets 20 seconds: the error is still hidden at 19 and shown at 20,
        // with no further surface.
        idleSeconds(19);
        assertFalse(errorShown());
        idleSeconds(1);
        assertTrue(errorShown());
        assertSame(again, activity.frg.getVideoView());
    }

    @Test
    public void withoutNetworkTriesTheNextMvsThenOffersToExit() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network before the activity opens makes every MV it tries fail at
        // once.
        shadowOf(cm).setActiveNetworkInfo(null);
        open(VideoPlayActivity.class, 1);
        // Six tries in turn over the two MVs end on the second.
        assertEquals("两只老虎", ((TextView) activity.findViewById(R.id.mv_title)).getText().toString());
        // The no-network dialog's negative button must finish the activity, and no request may
        // reach the server.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("当前网络不可用，建议您播放已下载资源。", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertEquals(0, hits.get());
    }

    @Test
    public void backKeyExitsAndTheListAndShortVideosOpenThePlayer() throws Exception {
        open(ShortVideoActivity.class, 0);
        // ShortVideoActivity plays from the short/ path, and the back key is reported handled and
        // finishes it.
        assertEquals(Uri.parse(AppConfig.MV_SERVER + "short/901.mp4"), surfaceCreated(null).getSourceUri());
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.isFinishing());

        VideoListActivity list = Robolectric.setupActivity(VideoListActivity.class);
        ListView items = (ListView) ((android.view.ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        // Clicking position 1 is expected to open the player for channel 2.
        shadowOf(items).performItemClick(1);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("cid", 0));
    }
}
