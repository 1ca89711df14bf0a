/*
 * Logs errors and debug lines to the platform log under one tag.
 */
package app.core.util;

import android.util.Log;

public class ErrorLogger {

    public static final String TAG = "App";

    public static void log(Throwable e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
