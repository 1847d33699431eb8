package com.elvelin.felis.base.utils

import android.util.Log
import com.elvelin.felis.base.logger.Marker

/**
 * The SDK's logger; each line goes to the Android log under its tag, prefixed by its marker.
 */
class Logger internal constructor(private val tag: String) {
    fun debug(msg: String) = Log.d(tag, msg)
    fun debug(marker: Marker, msg: String) = Log.d(tag, "[$marker] $msg")
    fun info(marker: Marker, msg: String) = Log.i(tag, "[$marker] $msg")
    fun warn(msg: String) = Log.w(tag, msg)
    fun error(msg: String) = Log.e(tag, msg)
    fun error(msg: String, t: Throwable) = Log.e(tag, msg, t)
    fun error(marker: Marker, msg: String, t: Throwable) = Log.e(tag, "[$marker] $msg", t)

    companion object {
        const val TAG = "felis"
    }
}

private val LOGGER = Logger(Logger.TAG)

fun logger(): Logger = LOGGER
