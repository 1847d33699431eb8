package com.elvelin.felis.base.logger

import android.util.Log
import timber.log.Timber

/**
 * A Timber tree that writes straight to the Android log under a fixed tag, whether or not a tree
 * is planted.
 */
internal class LogcatTree(private val fixedTag: String) : Timber.Tree() {
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        Log.println(priority, fixedTag, message)
    }
}

/** Log lines about the SDK's own workings. */
fun Timber.Forest.internal(tag: String): Timber.Tree = LogcatTree("internal/$tag")

/** Log lines meant for the app's developer. */
fun Timber.Forest.client(tag: String): Timber.Tree = LogcatTree("client/$tag")
