package com.safedk.android.utils;

import android.util.Log;

/**
 * Stand-in for SafeDK's logger (the SDK is not served): writes the message to the Android log.
 */
public class Logger {

    public static void d(String msg) {
        Log.d("SafeDK", msg);
    }
}
