package common.core.base.util;

import android.content.Intent;
import android.net.Uri;

import app.core.base.AppHolder;
import app.system.AppUtils;

public class StoreUtils {

    /**
     * Opens the package's store page; throws ActivityNotFoundException when no store can open it.
     */
    public static void openStore(String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // Needed because the activity starts from the application context, which has no task of
        // its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppUtils.startActivityFromApplication(AppHolder.getApp(), intent);
    }
}
