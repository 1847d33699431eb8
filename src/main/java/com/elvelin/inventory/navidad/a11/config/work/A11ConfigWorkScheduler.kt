/*
 * Declares three ways to handle config refresh work: schedule a periodic refresh, schedule an
 * immediate refresh after a backoff delay, or cancel every worker.
 */
package com.elvelin.inventory.navidad.a11.config.work

import android.content.Context
import kotlin.time.Duration

/** Schedules the config refresh work. */
interface A11ConfigWorkScheduler {
    var isEnabled: Boolean

    fun schedulePeriodicRefresh(context: Context, lastFetchEpochMs: Long, refreshInterval: Duration)

    fun scheduleImmediateRefresh(context: Context, backoffDelay: Duration)

    fun cancelAllWorkers()
}
