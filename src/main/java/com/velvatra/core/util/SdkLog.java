/*
 * Writes a debug-level message under the caller's tag to the Android log.
 */
package com.velvatra.core.util;

import android.util.Log;

/**
 * SDK debug log.
 */
public final class SdkLog {

    private SdkLog() {
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
