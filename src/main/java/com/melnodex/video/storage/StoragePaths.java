/*
 * Maps a number to a folder named "dir" plus that number under the app's files folder, creating it
 * on every lookup: getDir(3) gives filesDir/dir3.
 */
package com.melnodex.video.storage;

import java.io.File;

import app.core.base.AppHolder;

/**
 * Numbered folders in the app's own storage.
 */
public class StoragePaths {
    public static final int DIR_MV_CACHE = 2;
    public static final int DIR_DOWNLOAD = 3;

    public static String getDir(int id) {
        File dir = new File(AppHolder.getApp().getFilesDir(), "dir" + id);
        dir.mkdirs();
        return dir.getPath();
    }
}
