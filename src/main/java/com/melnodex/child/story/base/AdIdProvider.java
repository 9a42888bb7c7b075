package com.melnodex.child.story.base;

import app.core.base.AppHolder;
import shoujiduoduo.duovideolib.R;

/**
 * The ad id configured for a package in the ad_ids array, as "package|ad id" items.
 */
public class AdIdProvider {
    private final String adId;

    private AdIdProvider(String adId) {
        this.adId = adId;
    }

    public static AdIdProvider parse(String packageName) {
        for (String item : AppHolder.getApp().getResources().getStringArray(R.array.ad_ids)) {
            // split takes a regex, so the bar is escaped; items without exactly one bar are
            // skipped.
            String[] parts = item.split("\\|");
            // The first matching item wins.
            if (parts.length == 2 && parts[0].equals(packageName)) {
                return new AdIdProvider(parts[1]);
            }
        }
        // No match gives an empty id, not null.
        return new AdIdProvider("");
    }

    public String getAdId() {
        return adId;
    }
}
