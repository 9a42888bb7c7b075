/*
 * Exercises the static bridge methods of NativeInteraction, called unqualified through the static
 * import, against an AppActivity built by Robolectric. The tests check what those calls leave
 * behind in the shadows: started intents, toasts, dialogs, log entries, content inserts,
 * broadcasts and files. Shared static settings such as DuoVideoLib.UMENG_CHANNEL,
 * AppConfig.PRAISE_ENABLE and the billing answer are changed inside tests, so tearDown re-runs the
 * library init, turns praise back on and makes purchases answer unpaid again after each test.
 */
package com.melnodex.child.story.thirdparty.cocos;

import static com.melnodex.child.story.thirdparty.cocos.NativeInteraction.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.LocaleList;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.adnetwork.sdk.BannerView;
import com.billing.sdk.BillingClient;
import com.melnodex.child.story.parent.LockActivity;
import com.melnodex.video.DuoVideoLib;
import com.melnodex.video.config.AppConfig;
import com.melnodex.video.ui.activity.ShortVideoActivity;
import com.melnodex.video.ui.activity.VideoListActivity;
import com.melnodex.video.ui.activity.VideoPlayActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.cocos2dx.javascript.App;
import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.FeedbackActivity;
import org.cocos2dx.javascript.WebViewActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import shoujiduoduo.duovideolib.R;

@RunWith(RobolectricTestRunner.class)
public class NativeInteractionTest {
    private AppActivity game;

    @Before
    public void setUp() {
        // setupActivity drives the activity through create, start and resume, so views such as
        // game_root exist before any bridge call.
        game = Robolectric.setupActivity(AppActivity.class);
    }

    @After
    public void tearDown() {
        // answerForTest(false) also clears every owned product, so a paid no-ads purchase made in
        // one test cannot leak into the next.
        DuoVideoLib.init(App.getInstance());
        AppConfig.PRAISE_ENABLE = true;
        BillingClient.answerForTest(false);
    }

    private Intent started() {
        // A bridge call may start its activity from the game activity or from the application, so
        // the activity's queue is read first and the application's second; each read consumes that
        // intent.
        Intent intent = shadowOf(game).getNextStartedActivity();
        return intent != null ? intent : shadowOf(App.getInstance()).getNextStartedActivity();
    }

    private static String toast() {
        // The toast is posted to the main looper, so pending work is run before the latest toast
        // text is read.
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void appInformation() {
        assertTrue(IsAppInstalled("com.acmekids.child.story"));
        assertFalse(IsAppInstalled("com.not.installed"));
        DuoVideoLib.UMENG_CHANNEL = "hht";
        // With UMENG_CHANNEL set to hht, IsAppInstalled is expected to answer true even for a
        // package that is not installed.
        assertTrue(IsAppInstalled("com.not.installed"));

        assertEquals("com.acmekids.child.story", getPkg());
        assertEquals(1, getVersionCode());
        assertEquals("en", getLan());
        // A Traditional Chinese locale must still give the bare language code zh, so the region is
        // dropped.
        LocaleList.setDefault(new LocaleList(Locale.TRADITIONAL_CHINESE));
        assertEquals("zh", getLan());
        assertFalse(isPad());
        assertFalse(isFullScreenDevice());
        // The default test screen is expected to report 470 by 320 as this exact JSON text.
        assertEquals("{\"width\":470,\"height\":320}", getScreenSize());

        ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(ConnectivityManager.TYPE_WIFI, getConnectedType());
        assertTrue(isNetworkConnected());
        // A null active network must give type -1 and not connected, rather than throwing.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(-1, getConnectedType());
        assertFalse(isNetworkConnected());

        assertTrue(isSupportVideo());
        assertTrue(adEnable());
        assertEquals(0, installType());
        assertFalse(isErge());
        assertTrue(isAboard() && isAbroad());
    }

    @Test
    @Config(qualifiers = "w768dp-h1024dp-xlarge")
    public void squareLargeScreenIsAPad() {
        assertTrue(isPad());
    }

    @Test
    @Config(qualifiers = "w360dp-h780dp")
    public void tallScreenIsFullScreen() {
        assertTrue(isFullScreenDevice());
    }

    @Test
    public void storePageAndPraise() {
        OpenMarket("com.some.game");
        assertEquals("market://details?id=com.some.game", started().getDataString());

        assertTrue(OpenPraise());
        // With checkActivities(true), starting an activity that nothing resolves fails, and Praise
        // is expected to catch that and show a toast instead.
        shadowOf(App.getInstance()).checkActivities(true);
        Praise();
        assertEquals("未找到合适的应用商店", toast());
        // A failed store launch leaves OpenPraise true; only the successful launch below makes it
        // false, and turning PRAISE_ENABLE off keeps it false.
        assertTrue(OpenPraise());
        shadowOf(App.getInstance()).checkActivities(false);
        Praise();
        assertEquals("market://details?id=com.acmekids.child.story", started().getDataString());
        assertFalse(OpenPraise());
        AppConfig.PRAISE_ENABLE = false;
        assertFalse(OpenPraise());
    }

    private <T extends Activity> T open(Class<T> type) {
        Intent intent = started();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The captured intent is replayed into a freshly built activity so its extras drive the
        // screen as on a device.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void screens() {
        PlayVideo();
        assertEquals(VideoListActivity.class.getName(), started().getComponent().getClassName());
        // The id travels in the cid extra; the default of 0 passed to getIntExtra would show up if
        // the extra were missing.
        PlayVideoById(2);
        Intent play = started();
        assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(2, play.getIntExtra("cid", 0));
        startShortVideoActivity();
        assertEquals(ShortVideoActivity.class.getName(), started().getComponent().getClassName());

        startAgreementActivity();
        WebViewActivity agreement = open(WebViewActivity.class);
        assertEquals("用户协议", agreement.getTitle().toString());
        WebView page = (WebView) ((ViewGroup) agreement.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(game.getString(R.string.user_agreement_url), shadowOf(page).getLastLoadedUrl());
        starPolicyActivity();
        assertEquals(game.getString(R.string.privacy_policy_url), open(WebViewActivity.class).getIntent().getStringExtra("url"));
        // With UMENG_CHANNEL set to bbk, the policy page opens in an external viewer through
        // ACTION_VIEW instead of WebViewActivity.
        DuoVideoLib.UMENG_CHANNEL = "bbk";
        starPolicyActivity();
        Intent browser = started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(game.getString(R.string.privacy_policy_url), browser.getDataString());

        startFeedbackActivity();
        assertNotNull(open(FeedbackActivity.class).findViewById(R.id.feedback_content));

        showParentControl();
        LockActivity lock = open(LockActivity.class);
        // The question is split on every run of non-digits and the first two numbers are added, so
        // text such as 3 + 4 gives the answer 7; this needs the question to begin with a digit,
        // because a leading non-digit would make the first element empty.
        String[] sum = ((TextView) lock.findViewById(R.id.lock_question)).getText().toString().split("[^0-9]+");
        ((EditText) lock.findViewById(R.id.lock_answer)).setText(String.valueOf(Integer.parseInt(sum[0]) + Integer.parseInt(sum[1])));
        lock.findViewById(R.id.lock_confirm).performClick();
        // Only a correct answer is expected to finish the lock screen.
        assertTrue(lock.isFinishing());
    }

    @Test
    public void alertDialogRunsTheCallbackOnDismissal() {
        alertDialog("标题", "内容", "好的", "game.onAlert()");
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("标题", shadowOf(dialog).getTitle().toString());
        assertEquals("内容", shadowOf(dialog).getMessage().toString());
        assertEquals("好的", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The callback text is expected to reach the JavaScript bridge, seen here as the first log
        // entry under its tag.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("game.onAlert()", ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge").get(0).msg);

        // An empty callback must not be evaluated, so dismissing this dialog leaves the bridge log
        // at a single entry.
        alertDialog("t", "c", "ok", "");
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ShadowLooper.idleMainLooper();
        assertEquals(1, ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge").size());

        NativeInteraction.toast("你好");
        assertEquals("你好", toast());
    }

    private View banner() {
        ViewGroup root = game.findViewById(R.id.game_root);
        // The banner is expected as the last child of game_root; if anything else is last, this
        // returns null and the caller's assertions fail with a NullPointerException.
        View last = root.getChildAt(root.getChildCount() - 1);
        return last instanceof BannerView ? last : null;
    }

    @Test
    public void noAdsPurchaseBannerAndInterstitial() {
        buyNoad();
        assertEquals("购买未完成", toast());
        assertFalse(isAlreadyBuyNoad());

        // Whole-number arguments are used as pixels, so y ends at exactly 20; the fractional pair
        // must give an x of 160, so fractions are not taken as raw pixels.
        showADBanner(true, 10, 20);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, banner().getVisibility());
        assertEquals(20f, banner().getY(), 0);
        showADBanner(true, 0.5f, 0.25f);
        ShadowLooper.idleMainLooper();
        assertEquals(160f, banner().getX(), 0);
        showADBanner(false, 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, banner().getVisibility());

        // Once purchases answer paid, the no-ads product is owned and a later request to show the
        // banner must leave it hidden.
        BillingClient.answerForTest(true);
        buyNoad();
        assertTrue(isAlreadyBuyNoad());
        showADBanner(true, 10, 20);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, banner().getVisibility());

        assertEquals("story-interstitial-main", getAdId());
        initInterAD();
        // The interstitial is loaded first, and showing it must open a dialog, found as the latest
        // one shown.
        showInterAD();
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
    }

    /**
     * Native graphics mode lets Bitmap.compress write a real PNG file for saveImage to read.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void filesImagesAndSpineJson() throws Exception {
        // A name that was never saved must give null rather than an empty string, and a second
        // save replaces the first.
        assertNull(readFile("missing"));
        saveToFile("score", "12");
        assertEquals("12", readFile("score"));
        saveToFile("score", "7");
        assertEquals("7", readFile("score"));

        File png = new File(game.getCacheDir(), "shot.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        saveImage(png.getPath());
        ContentValues image = shadowOf(game.getContentResolver()).getInsertStatements().get(0).getContentValues();
        // The inserted display name is expected to keep the leading slash taken from the file
        // path.
        assertEquals("/shot.png", image.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        Intent scan = shadowOf(App.getInstance()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        // A media-scanner broadcast for the same file path is expected as the application's first
        // broadcast.
        assertEquals("file://" + png.getPath(), scan.getDataString());

        String url = "http://localhost/avatar.png";
        assertNull(getImgLocalPath(url));
        // One byte is stored in the image loader's disk cache under the URL, after which the
        // method must return that cache file's name instead of null.
        ImageLoader.getInstance().getDiskCache().save(url, new ByteArrayInputStream(new byte[]{1}), null);
        assertEquals(ImageLoader.getInstance().getDiskCache().get(url).getName(), getImgLocalPath(url));

        // An empty key path, or one with a missing key, must give null; for a valid path split on
        // |, width and height are expected to be written as strings into a .out copy in the disk
        // cache directory.
        assertNull(chgJsog("spineboy.json", "", "width:1"));
        assertNull(chgJsog("spineboy.json", "skeleton|missing", "width:1"));
        assertEquals("spineboy.json.out", chgJsog("spineboy.json", "skeleton", "width:300|height:400"));
        File out = new File(ImageLoader.getInstance().getDiskCache().getDirectory(), "spineboy.json.out");
        String json = new String(Files.readAllBytes(out.toPath()));
        assertTrue(json.contains("\"width\":\"300\"") && json.contains("\"height\":\"400\""));
    }

    @Test
    public void firebaseEventReachesAnalytics() {
        firebaseEvent("story_open");
        // The event name is expected at the start of the first log entry under the analytics tag.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.startsWith("story_open"));
    }
}
