/*
 * Provides checks of whether the current thread is the main looper's thread, builds coroutine
 * dispatchers backed by fixed-size pools of named threads, and times a suspending call with debug
 * logging.
 */
package com.elvelin.felis.core.util

import android.os.Looper

import com.elvelin.felis.base.logger.Marker
import com.elvelin.felis.base.utils.logger

import java.util.concurrent.Executors

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

object ConcurrencyUtil {

    fun isMainThread(): Boolean = Looper.getMainLooper().isCurrentThread

    /**
     * Throws IllegalStateException from check when the caller is not on the main thread.
     */
    fun ensureMainThread() = check(isMainThread()) { "Must be called on main thread" }

    fun ensureBackgroundThread() = check(!isMainThread()) { "Must be called on a background thread" }

    /**
     * Each call creates a new executor, and its threads get names built from the given name.
     */
    internal fun createDispatcher(name: String, numberOfThreads: Int): CoroutineDispatcher =
        Executors.newFixedThreadPool(
            numberOfThreads, NamingThreadFactory(name, Executors.defaultThreadFactory())
        ).asCoroutineDispatcher()

    /**
     * The time is measured with the wall clock. If call throws, the exception propagates and the
     * finish line is not logged.
     */
    internal suspend fun logExecutionTime(
        marker: Marker, name: String, call: suspend () -> Unit
    ) {
        logger().debug(marker, "Waiting for $name...")
        val startTime = System.currentTimeMillis()
        call()
        val timeToLoad = System.currentTimeMillis() - startTime
        logger().debug(marker,
            "Waiting for $name finished, total waiting time: $timeToLoad ms")
    }
}
