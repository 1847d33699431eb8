package com.elvelin.felis.base.utils

import android.util.Log
import com.elvelin.felis.base.logger.Marker

/**
 * The SDK's logger; each line goes to the Android log under [TAG], prefixed by its marker.
 */
class Logger internal constructor() {
    fun debug(msg: String) = Log.d(TAG, msg)
    fun debug(marker: Marker, msg: String) = Log.d(TAG, "[$marker] $msg")
    fun info(marker: Marker, msg: String) = Log.i(TAG, "[$marker] $msg")
    fun warn(msg: String) = Log.w(TAG, msg)
    fun error(msg: String) = Log.e(TAG, msg)
    fun error(msg: String, t: Throwable) = Log.e(TAG, msg, t)
    fun error(marker: Marker, msg: String, t: Throwable) = Log.e(TAG, "[$marker] $msg", t)

    companion object {
        const val TAG = "felis"
    }
}

private val LOGGER = Logger()

fun logger(): Logger = LOGGER
