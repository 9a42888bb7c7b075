package com.melnodex.video.cache;

import android.net.Uri;
import android.text.TextUtils;

import com.melnodex.video.data.MvBean;
import com.melnodex.video.event.EventCenter;
import com.melnodex.video.event.EventType;
import com.melnodex.video.listener.MvCacheListener;
import com.melnodex.video.storage.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.Consumer;

import app.core.base.log.Logger2;
import common.lib.core.task.TaskExecutor;

/**
 * Keeps one file per MV and quality in the app's storage, fetched from the MV's URL while it plays,
 * and tells the MvCacheListener observers which source to play.
 */
public class MvCacheManager {
    private static final String Tag = "MvCacheManager";
    private static final MvCacheManager cache = new MvCacheManager();
    private static final Downloads downloads = new Downloads();

    /** The fetch in progress, or null. */
    private Fetch fetch;
    /** Whether the last announced source is the network URL. */
    private volatile boolean playingUrl;

    /**
     * The identity of one fetch. cancelled is set from other threads and read by the copy loop,
     * hence volatile.
     */
    private static class Fetch {
        final String key;
        volatile boolean cancelled;

        Fetch(String key) {
            this.key = key;
        }
    }

    public static MvCacheManager getCache() {
        return cache;
    }

    public static Downloads getDownloads() {
        return downloads;
    }

    /**
     * For example, id 42 and quality "hd" give "42_hd". Downloads use the same name.
     */
    private static String key(MvBean bean, String quality) {
        return bean.id + "_" + quality;
    }

    private static File file(MvBean bean, String quality, boolean complete) {
        // The name ends in .mp4 once the file is complete and in .part while it is being fetched.
        return new File(StoragePaths.getDir(StoragePaths.DIR_MV_CACHE), key(bean, quality) + (complete ? ".mp4" : ".part"));
    }

    private static void announce(Consumer<MvCacheListener> call) {
        EventCenter.getInstance().<MvCacheListener>notifyObservers(EventType.OBSERVER_MVCACHE, call);
    }

    /**
     * Announces the cached file at path: complete, or still being fetched.
     */
    private void announceCache(String path) {
        playingUrl = false;
        // A path ending in .part is still growing, so it is reported as not finished.
        announce(l -> l.onCacheFile(Uri.fromFile(new File(path)), !path.endsWith(".part")));
    }

    /**
     * Drops the partial files that no fetch is filling any more.
     */
    public synchronized void init() {
        File[] files = new File(StoragePaths.getDir(StoragePaths.DIR_MV_CACHE)).listFiles();
        // listFiles returns null when the folder is missing or unreadable.
        for (int i = 0; files != null && i < files.length; i++) {
            // The part file of the current fetch is kept. The dot stops a key from matching a
            // longer key that begins with it.
            if (files[i].getName().endsWith(".part") && (fetch == null || !files[i].getName().startsWith(fetch.key + "."))) {
                files[i].delete();
            }
        }
    }

    private synchronized boolean isFetching(MvBean bean, String quality) {
        return fetch != null && fetch.key.equals(key(bean, quality));
    }

    private synchronized void cancelFetch() {
        if (fetch != null) {
            // The old copy loop sees the mark and stops, and its file is not renamed. Clearing the
            // field means isFetching reports nothing.
            fetch.cancelled = true;
            fetch = null;
        }
    }

    /**
     * Announces, on a background thread's findings, the download, the cached file or the URL.
     */
    public void requestUrl(final MvBean bean, final String quality) {
        TaskExecutor.execute(TaskExecutor.ExecuteMode.IMMEDIATELY, new Runnable() {
            @Override
            public void run() {
                // A download wins over the cache, and the cache wins over the network.
                final Uri download = downloads.getDownloadUri(bean, quality);
                String cached = getCachePath(bean, quality);
                if (download != null) {
                    playingUrl = false;
                    announce(l -> l.onDownloadUrl(download));
                } else if (cached != null) {
                    announceCache(cached);
                } else {
                    // Runs on this background thread, which stays busy until the fetch ends.
                    fetch(bean, quality);
                }
            }
        });
    }

    private void fetch(MvBean bean, String quality) {
        Fetch current = new Fetch(key(bean, quality));
        // Any earlier fetch is cancelled before this one becomes current, so at most one fetch is
        // current.
        synchronized (this) {
            cancelFetch();
            fetch = current;
        }
        File part = file(bean, quality, false);
        boolean announced = false;
        HttpURLConnection conn = null;
        // Opening the stream creates or truncates the part file, even if the request then fails.
        try (OutputStream out = new FileOutputStream(part)) {
            conn = (HttpURLConnection) new URL(bean.getUrl()).openConnection();
            final int code = conn.getResponseCode();
            // Codes of 400 and up throw, so observers get onUrlError with the code instead of the
            // URL.
            if (code >= 400) {
                throw new HttpError(code);
            }
            // The player streams the URL itself while the same bytes are copied into the part
            // file.
            playingUrl = true;
            announce(l -> l.onPlayerUrl(Uri.parse(bean.getUrl())));
            announced = true;
            byte[] buf = new byte[8192];
            int n;
            try (InputStream in = conn.getInputStream()) {
                // Checking cancelled between reads stops the copy within one buffer of a cancel.
                while (!current.cancelled && (n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
        } catch (Exception e) {
            Logger2.error(Tag, "fetch " + bean.getUrl() + " failed: " + e);
            // Marked cancelled so the rename below is skipped.
            current.cancelled = true;
            part.delete();
            // -1 means there was no HTTP code: a connection or file error.
            final int code = e instanceof HttpError ? ((HttpError) e).code : -1;
            // Once the URL has been announced the player already has it, so a later copy failure
            // is only logged.
            if (!announced) {
                announce(l -> l.onUrlError(code));
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        synchronized (this) {
            if (!current.cancelled) {
                // Only a fetch that read to the end without being cancelled becomes the complete
                // .mp4.
                part.renameTo(file(bean, quality, true));
            }
            // A newer fetch may already be current, so only this fetch's own entry is cleared.
            if (fetch == current) {
                fetch = null;
            }
        }
    }

    private static class HttpError extends Exception {
        final int code;

        HttpError(int code) {
            super("HTTP " + code);
            this.code = code;
        }
    }

    /**
     * The complete cached file, else the file being fetched, else null.
     */
    public String getCachePath(MvBean bean, String quality) {
        File complete = file(bean, quality, true);
        if (complete.exists()) {
            return complete.getPath();
        }
        // A part file counts only while its fetch runs. A leftover one is ignored.
        return isFetching(bean, quality) ? file(bean, quality, false).getPath() : null;
    }

    public synchronized void deleteCache(MvBean bean, String quality) {
        if (bean == null) {
            return;
        }
        // The fetch is stopped first, so the copy ends and the part is not renamed back into
        // place.
        if (isFetching(bean, quality)) {
            cancelFetch();
        }
        file(bean, quality, true).delete();
        file(bean, quality, false).delete();
    }

    /**
     * No seek past the part on disk while a fetch is in progress.
     */
    public synchronized boolean isSeekable() {
        return fetch == null;
    }

    /**
     * A seek leaves a sequential fetch behind: it is stopped and its partial file dropped.
     */
    public synchronized void prepareSeek() {
        cancelFetch();
        // With no fetch current, init removes every part file, including the one just stopped.
        init();
    }

    /**
     * Announces the other source of the MV, the URL for a cached file and the cache for the URL,
     * then onSwitchDone; false when there is no other source.
     */
    public boolean switchSource(final MvBean bean, String quality, int position) {
        Logger2.debug(Tag, "switch source of " + bean.id + " at " + position);
        // playingUrl records the last announced source, so the switch goes to the other one.
        if (playingUrl) {
            String path = getCachePath(bean, quality);
            if (path == null) {
                return false;
            }
            // This may be the part file still being fetched.
            announceCache(path);
        } else {
            if (TextUtils.isEmpty(bean.getUrl())) {
                return false;
            }
            playingUrl = true;
            announce(l -> l.onPlayerUrl(Uri.parse(bean.getUrl())));
        }
        // Posted after the source announcement, so observers see the new source first.
        announce(l -> l.onSwitchDone(bean.id));
        return true;
    }

    /**
     * Stops the fetch in progress; its partial file is dropped by the next init.
     */
    public void release() {
        cancelFetch();
    }

    /**
     * Downloaded copies, one file per MV and quality.
     */
    public static class Downloads {
        public Uri getDownloadUri(MvBean bean, String quality) {
            // Same name as the complete cache file, but in the download folder.
            File file = new File(StoragePaths.getDir(StoragePaths.DIR_DOWNLOAD), key(bean, quality) + ".mp4");
            return file.exists() ? Uri.fromFile(file) : null;
        }
    }
}
