/*
 * Calls the listener on the main thread once per interval after start, until stop is called. A
 * single Runnable reposts itself each time, and start and stop both act on that one Runnable.
 */
package common.lib.base.util;

import android.os.Handler;

import app.core.base.AppHolder;

/**
 * A repeating timer on the main thread.
 */
public class RetryHelper {
    public interface RetryListener {
        void onTimer();
    }

    private final RetryListener listener;
    private final Handler handler = AppHolder.getRuntime().getMainHandler();
    private int intervalMs;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The next tick is posted before the listener runs, so the listener can call stop() or
            // start() to end or reset the cycle.
            handler.postDelayed(this, intervalMs);
            listener.onTimer();
        }
    };

    public RetryHelper(RetryListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the timer, or restarts it with the new interval.
     */
    public void start(int intervalMs) {
        // Removes any queued tick first, so a restart never leaves two cycles running.
        stop();
        this.intervalMs = intervalMs;
        handler.postDelayed(tick, intervalMs);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
