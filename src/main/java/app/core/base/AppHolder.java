/*
 * Keeps the Application passed to init in a static field for global lookup, so getApp returns null
 * until init runs. It also holds one Runtime whose Handler targets the main looper, so work posted
 * through it runs on the main thread.
 */
package app.core.base;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

/**
 * Holds the running Application, handed over by the Application itself at start.
 */
public class AppHolder {
    private static Application app;
    private static final Runtime runtime = new Runtime();

    public static void init(Application application) {
        app = application;
    }

    public static Application getApp() {
        return app;
    }

    public static Runtime getRuntime() {
        return runtime;
    }

    public static class Runtime {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        public Handler getMainHandler() {
            return mainHandler;
        }
    }
}
