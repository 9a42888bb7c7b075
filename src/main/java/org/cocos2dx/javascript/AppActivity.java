package org.cocos2dx.javascript;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.adnetwork.sdk.BannerView;

import shoujiduoduo.duovideolib.R;

/**
 * The launcher. The Cocos engine's game view is not here: a placeholder stands in its place, and
 * the game's calls reach Java through NativeInteraction.
 */
public class AppActivity extends Activity {
    /**
     * Holds the most recently created instance; null until the first onCreate.
     */
    public static AppActivity Instance;
    private FrameLayout root;
    private View banner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Instance = this;
        setContentView(R.layout.activity_app);
        root = findViewById(R.id.game_root);
    }

    /**
     * Shows the banner with its top left at (x, y) in pixels, or hides it.
     */
    public void showBanner(final boolean show, final int x, final int y) {
        // Callable from any thread; the views change on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The banner is made on the first show, so hiding before that does nothing.
                if (banner == null) {
                    if (!show) {
                        return;
                    }
                    banner = new BannerView(AppActivity.this);
                    root.addView(banner, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                }
                // Coordinates are relative to game_root and are applied on every call, including a
                // hide.
                banner.setX(x);
                banner.setY(y);
                banner.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }
}
