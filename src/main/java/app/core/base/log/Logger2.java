/*
 * Thin static wrappers over android.util.Log: log, debug, info and error map to the verbose,
 * debug, info and error levels.
 */
package app.core.base.log;

import android.util.Log;

public class Logger2 {

    public static void log(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
