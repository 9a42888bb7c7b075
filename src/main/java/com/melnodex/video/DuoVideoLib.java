package com.melnodex.video;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's identity as the video library reads it, filled from the package at start.
 */
public class DuoVideoLib {
    /**
     * Zero and null until init runs.
     */
    public static int VERSION_CODE;
    public static String PACKAGE_NAME;
    /**
     * The build's distribution channel, from the manifest's UMENG_CHANNEL meta-data.
     */
    public static String UMENG_CHANNEL;

    public static void init(Context context) {
        // Set before the try, so the package name is kept even when the lookups below fail.
        PACKAGE_NAME = context.getPackageName();
        try {
            PackageManager pm = context.getPackageManager();
            VERSION_CODE = pm.getPackageInfo(PACKAGE_NAME, 0).versionCode;
            // metaData is null when the manifest has no meta-data; the catch then leaves
            // UMENG_CHANNEL null.
            UMENG_CHANNEL = pm.getApplicationInfo(PACKAGE_NAME, PackageManager.GET_META_DATA)
                    .metaData.getString("UMENG_CHANNEL");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
