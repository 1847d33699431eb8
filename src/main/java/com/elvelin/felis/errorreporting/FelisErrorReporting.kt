package com.elvelin.felis.errorreporting

import android.util.Log

/**
 * Reports errors the SDK recovers from. The crash-report server is not part of this app, so each
 * report is logged as non-fatal.
 */
object FelisErrorReporting {
    const val TAG = "FelisErrorReporting"

    fun reportNonFatalError(throwable: Throwable) {
        Log.w(TAG, "Non-fatal error", throwable)
    }
}
