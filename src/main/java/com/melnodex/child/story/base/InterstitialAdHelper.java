package com.melnodex.child.story.base;

import android.app.Activity;

import com.adnetwork.sdk.InterstitialAd;
import com.melnodex.video.DuoVideoLib;

/**
 * Loads an interstitial ad and shows it once it is loaded, loading the next one after.
 */
public class InterstitialAdHelper {
    private InterstitialAd ad;

    public void init(Activity activity) {
        ad = new InterstitialAd(activity, AdIdProvider.parse(DuoVideoLib.PACKAGE_NAME).getAdId());
        ad.load();
    }

    public void show() {
        // Does nothing before init or while the ad is still loading.
        if (ad != null && ad.isLoaded()) {
            ad.show();
            // The next ad loads right after one is shown, so a later show has one ready.
            ad.load();
        }
    }
}
