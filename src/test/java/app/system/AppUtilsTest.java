/*
 * Tests AppUtils and ToastUtil under Robolectric by reading the intents they start, the settings
 * they read, and the soft-input and toast state they leave. Intents started from the application
 * context are read from the application's shadow, and those started from an activity are read from
 * that activity's shadow. The main looper is idled before each toast check, because a toast may be
 * posted rather than shown at once.
 */
package app.system;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.io.File;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Records activities started from the application context.
     */
    private final ShadowApplication shadowApp = shadowOf(app);

    @Test
    public void developerSettings() {
        // The setting reads as off until it is written as 1 in the global settings.
        assertFalse(AppUtils.isAlwaysFinishActivities());
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 1);
        assertTrue(AppUtils.isAlwaysFinishActivities());

        // Started from the application context, so the intent is found on the application's shadow
        // and must carry FLAG_ACTIVITY_NEW_TASK.
        AppUtils.openDevSettings();
        Intent intent = shadowApp.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, intent.getAction());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void storePagesAndTheToastWhenNoStoreCanOpen() {
        // openAppMarket takes an activity, so one is set up from the launcher class.
        Activity activity = Robolectric.setupActivity(AppActivity.class);
        // A given package's store page is opened from the application context; openAppMarket opens
        // this app's own page from the activity.
        AppUtils.openMarketDetail("com.some.game");
        assertEquals(Uri.parse("market://details?id=com.some.game"), shadowApp.getNextStartedActivity().getData());
        AppUtils.openAppMarket(activity);
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()),
                shadowOf(activity).getNextStartedActivity().getData());

        // From here on, starting an intent that no activity resolves throws, as on a device with
        // no store. Both calls then show the same toast instead of a page.
        shadowApp.checkActivities(true);
        AppUtils.openMarketDetail("com.some.game");
        ShadowLooper.idleMainLooper();
        assertEquals("未找到相关手机应用市场", ShadowToast.getTextOfLatestToast());
        // Cleared so that the second check cannot pass on the first call's toast.
        ShadowToast.reset();
        AppUtils.openAppMarket(activity);
        ShadowLooper.idleMainLooper();
        assertEquals("未找到相关手机应用市场", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void installApkGrantsReadOnTheProvidersUri() throws Exception {
        // A file that does not exist starts nothing.
        AppUtils.installApk(new File(app.getFilesDir(), "missing.apk"));
        assertNull(shadowApp.getNextStartedActivity());

        File apk = new File(app.getFilesDir(), "update.apk");
        assertTrue(apk.createNewFile());
        AppUtils.installApk(apk);
        Intent intent = shadowApp.getNextStartedActivity();
        // The apk is shared as a content URI under the provider's files path, not as a file path;
        // the read grant flag lets the receiving app open it.
        assertEquals(Uri.parse("content://com.acmekids.child.story.cameraprovider/files/update.apk"), intent.getData());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void softInputShowsAndHides() {
        // A FragmentActivity supplies the window and decor view that the input method calls need.
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        AppUtils.showSoftInput(activity, activity.getWindow().getDecorView());
        // The input method manager's shadow records whether the soft input is shown, and the show
        // and hide calls switch that state.
        assertTrue(shadowOf(imm).isSoftInputVisible());
        AppUtils.hideSoftInput(activity, activity.getWindow().getDecorView());
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void launchOpenUrlAndInstalledCheck() {
        AppUtils.launchApp("com.not.installed");
        AppUtils.launchApp("");
        // Neither an unknown package nor an empty name starts anything.
        assertNull(shadowApp.getNextStartedActivity());
        AppUtils.launchApp(app.getPackageName());
        // This app's own launch intent resolves to AppActivity, the launcher.
        assertEquals(AppActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());

        Activity activity = Robolectric.setupActivity(AppActivity.class);
        // An empty URL starts nothing; a real URL starts ACTION_VIEW with the URL as data, from
        // the activity.
        AppUtils.openUrl(activity, "");
        assertNull(shadowOf(activity).getNextStartedActivity());
        AppUtils.openUrl(activity, "https://example.com/a");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/a", intent.getDataString());

        // True only for this app's package; unknown and empty names give false.
        assertTrue(AppUtils.isAppInstalled(app.getPackageName()));
        assertFalse(AppUtils.isAppInstalled("com.not.installed"));
        assertFalse(AppUtils.isAppInstalled(""));
    }

    @Test
    public void toastsFromTheMainThreadAndAnotherThread() throws Exception {
        // Called from the main thread, showShort gives a LENGTH_SHORT toast.
        ToastUtil.showShort("short");
        ShadowLooper.idleMainLooper();
        assertEquals("short", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());

        // showLong is called from another thread; after join and an idle of the main looper, the
        // toast must show with LENGTH_LONG.
        Thread worker = new Thread(() -> ToastUtil.showLong("long"));
        worker.start();
        worker.join();
        ShadowLooper.idleMainLooper();
        assertEquals("long", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }
}
