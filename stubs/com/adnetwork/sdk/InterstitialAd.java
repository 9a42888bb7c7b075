package com.adnetwork.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

/**
 * Stand-in for the ad network's interstitial (the ad service is not rebuilt): loading succeeds at
 * once, and showing opens a full-screen placeholder that a tap closes.
 */
public class InterstitialAd {
    private final Activity activity;
    private final String adId;
    private boolean loaded;

    public InterstitialAd(Activity activity, String adId) {
        this.activity = activity;
        this.adId = adId;
    }

    public void load() {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        View placeholder = new BannerView(activity);
        placeholder.setContentDescription(adId);
        placeholder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(placeholder);
        dialog.show();
    }
}
