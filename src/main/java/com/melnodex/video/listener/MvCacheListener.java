package com.melnodex.video.listener;

import android.net.Uri;

/**
 * What the MV cache tells its observers, on the main thread.
 */
public interface MvCacheListener {
    /** A cached file: complete when isFinish, else still being fetched. */
    void onCacheFile(Uri uri, boolean isFinish);

    void onCacheStart();

    /**
     * Sent after a switch's new source has been announced.
     */
    void onSwitchDone(long whichbeanid);

    void onStatus(int msg);

    void onMessage(String msg);

    void onProgress(int percent);

    /** The MV's network URL, fetched into the cache while it plays. */
    void onPlayerUrl(Uri url);

    /** A downloaded copy. */
    void onDownloadUrl(Uri uri);

    /**
     * httpCode is -1 when the fetch failed before any HTTP status of 400 or more.
     */
    void onUrlError(int httpCode);

    void onExit(boolean isTimeout);
}
