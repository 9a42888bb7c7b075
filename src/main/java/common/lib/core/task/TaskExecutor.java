/*
 * Runs work off or on the main thread. Background tasks go to one shared cached thread pool. A
 * main-thread task runs at once if the caller is already on the main thread, and is posted to the
 * main handler otherwise.
 */
package common.lib.core.task;

import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core.base.AppHolder;

public class TaskExecutor {
    public enum ExecuteMode {
        /** On a background thread, at once. */
        IMMEDIATELY
    }

    private static final ExecutorService pool = Executors.newCachedThreadPool();

    /**
     * The mode is not read; every task goes to the pool.
     */
    public static void execute(ExecuteMode mode, Runnable task) {
        pool.execute(task);
    }

    public static void runOnMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            AppHolder.getRuntime().getMainHandler().post(task);
        }
    }
}
