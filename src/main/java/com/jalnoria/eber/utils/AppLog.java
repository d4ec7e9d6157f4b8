/*
 * Thin wrappers over android.util.Log: log writes a debug line, and handleException writes an
 * error line with the throwable's stack trace, both under the caller's tag.
 */
package com.jalnoria.eber.utils;

import android.util.Log;

/**
 * Logging for the whole app.
 */
public final class AppLog {

    private AppLog() {
    }

    /**
     * A null message is logged as "null".
     */
    public static void log(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    /**
     * Logs a caught exception with its stack trace; it is not thrown again.
     */
    public static void handleException(String tag, Throwable e) {
        Log.e(tag, String.valueOf(e), e);
    }
}
