/*
 * Writes renderer logs to the Android Log under a tag built from the area's name; for example,
 * Tag.VAST logs as "renderer/VAST".
 */
package com.elvelin.inventory.renderer.utils.logger

import android.util.Log

/**
 * The renderer's log, one Android log tag per area ("renderer/<TAG>").
 */
object RLog {
    enum class Tag { FORMAT, MRAID, LINKS, VAST }

    private fun tagOf(tag: Tag) = "renderer/${tag.name}"

    fun v(tag: Tag, msg: String, t: Throwable? = null) = Log.v(tagOf(tag), msg, t)
    fun d(tag: Tag, msg: String, t: Throwable? = null) = Log.d(tagOf(tag), msg, t)
    /**
     * Unlike the other levels, info takes no throwable.
     */
    fun i(tag: Tag, msg: String) = Log.i(tagOf(tag), msg)
    fun w(tag: Tag, msg: String, t: Throwable? = null) = Log.w(tagOf(tag), msg, t)
}
