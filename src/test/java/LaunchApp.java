/*
 * Drives the app under Robolectric. It starts the launcher activity, picks the NativeInteraction
 * method named by the "call" system property whose parameters can take the values in "args",
 * invokes it, and prints what it returns. It then works out what the call produced: an activity of
 * the app, an intent that leaves the app, a dialog, or nothing. It prints that screen's visible
 * texts and web URLs, then the latest toast. For a player screen it fires the surface callbacks
 * until the state view hides or ten seconds pass.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.melnodex.child.story.thirdparty.cocos.NativeInteraction;
import com.melnodex.video.config.AppConfig;

import java.lang.reflect.Method;
import java.util.List;

import mvserver.MvServer;

import org.cocos2dx.javascript.App;
import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.ShadowToast;

import shoujiduoduo.duovideolib.R;

/**
 * The README's start, not a test: starts App and AppActivity, plays the Cocos engine's part by
 * calling the NativeInteraction method -Dcall with the comma-separated -Dargs, prints what it
 * returns, and describes the screen that the call opens. MVs come from the stand-in MV server.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // The server's handle goes into AppConfig before any activity is created.
        AppConfig.MV_SERVER = MvServer.start();
        // Gives every data source a default MediaInfo, so the shadowed MediaPlayer has media info
        // for any URL it is given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        AppActivity game = Robolectric.setupActivity(AppActivity.class);
        // With neither property set, getPkg is called with no arguments.
        String call = System.getProperty("call", "getPkg");
        String args = System.getProperty("args", "");
        // An empty args string gives no arguments, not one empty string. The limit of -1 keeps
        // trailing empty values, so "a,," gives three arguments.
        String[] values = args.isEmpty() ? new String[0] : args.split(",", -1);
        Method method = null;
        Object[] params = null;
        // Tries each public method with the right name and argument count, and converts every
        // value for it. A method whose values all convert becomes the choice, but once the choice
        // has no float parameter nothing replaces it. For "3", both an int and a float overload
        // convert, and the int one wins in either order. For "3.5", the int conversion throws, so
        // the float overload is chosen.
        for (Method m : NativeInteraction.class.getMethods()) {
            // An int overload is taken before a float one.
            if (method != null && !List.of(method.getParameterTypes()).contains(float.class)
                    || !m.getName().equals(call) || m.getParameterCount() != values.length) {
                continue;
            }
            try {
                Object[] p = new Object[values.length];
                for (int i = 0; i < values.length; i++) {
                    Class<?> type = m.getParameterTypes()[i];
                    // Integer.valueOf and Float.valueOf throw NumberFormatException on text they
                    // cannot parse, which rules this overload out. Boolean.valueOf never throws
                    // and gives false for anything but "true" in any case. Any other parameter
                    // type gets the raw string.
                    p[i] = type == int.class ? Integer.valueOf(values[i]) : type == float.class
                            ? Float.valueOf(values[i]) : type == boolean.class ? Boolean.valueOf(values[i]) : values[i];
                }
                method = m;
                params = p;
            } catch (RuntimeException e) {
                // another overload takes these arguments
            }
        }
        // invoke with a null target works only for static methods.
        System.out.println(call + " returned: " + method.invoke(null, params));
        // Runs the main-thread work the call posted, so any activity, dialog or toast it queued
        // exists before the checks below.
        shadowOf(Looper.getMainLooper()).idle();

        // An activity started from the launcher is checked first, then one started from the
        // application context.
        Intent intent = shadowOf(game).getNextStartedActivity();
        intent = intent != null ? intent : shadowOf(App.getInstance()).getNextStartedActivity();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An intent with a component names an activity of this app, which is built and set up with
        // that same intent. An intent without a component is reported as leaving the app.
        if (intent != null && intent.getComponent() != null) {
            Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            // A player: the device creates each new video surface, until the MV plays or fails.
            ViewGroup videos = screen.findViewById(R.id.mv_video_view);
            // The last surface handled, so each new surface gets surfaceCreated once even though
            // the loop passes many times.
            View surface = null;
            // Loops only while the screen has a video container and the mv_state view is shown,
            // for up to ten seconds, sleeping 10 ms per pass.
            for (long end = System.currentTimeMillis() + 10000; videos != null
                    && screen.findViewById(R.id.mv_state).isShown() && System.currentTimeMillis() < end; Thread.sleep(10)) {
                if (videos.getChildAt(0) != null && videos.getChildAt(0) != surface) {
                    // The first child must be a SurfaceView, or the cast throws; its fake holder
                    // lists the callbacks that were registered on it.
                    FakeSurfaceHolder holder = shadowOf((SurfaceView) (surface = videos.getChildAt(0))).getFakeSurfaceHolder();
                    for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                        callback.surfaceCreated(holder);
                    }
                }
                // Runs posted main-thread work on every pass, so state changes caused by the
                // callbacks are visible at the next check.
                shadowOf(Looper.getMainLooper()).idle();
            }
            // One more pass flushes work posted during the loop's last pass, or when the loop did
            // not run at all.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Screen " + screen.getClass().getSimpleName());
            describe(screen.getWindow().getDecorView());
        } else if (intent != null) {
            System.out.println("Outside the app: " + intent.getAction() + " " + intent.getDataString());
        } else if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog");
            describe(dialog.getWindow().getDecorView());
        } else {
            // Nothing was opened, so the launcher's own screen is described.
            System.out.println("Screen AppActivity");
            describe(game.getWindow().getDecorView());
        }
        // Prints null when no toast was shown.
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }

    /**
     * Walks a view tree depth first, printing each visible TextView's text and each WebView's last
     * loaded URL. A view that is not VISIBLE is skipped together with its whole subtree. Buttons
     * and edit boxes are TextViews, so their text is printed too.
     */
    private static void describe(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            System.out.println("  WebView: " + shadowOf((WebView) view).getLastLoadedUrl());
        }
        // The instanceof test in the loop condition ends the loop for leaf views before the cast
        // is reached.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            describe(((ViewGroup) view).getChildAt(i));
        }
    }
}
