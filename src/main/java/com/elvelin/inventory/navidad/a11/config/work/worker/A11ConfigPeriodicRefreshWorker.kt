/*
 * Runs one refresh through the shared config service. If the refresh fails with a timeout, no
 * network or an I/O error, it asks the config work scheduler for a near-term refresh. The delay
 * for that refresh is the current config's retry interval, or the default when no config is
 * loaded. Every return path reports success, so any retry comes only from that explicit
 * scheduling.
 */
package com.elvelin.inventory.navidad.a11.config.work.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.elvelin.inventory.api.errors.ConfigCode
import com.elvelin.inventory.api.errors.errorOrNull
import com.elvelin.inventory.navidad.a11.config.A11Config
import com.elvelin.inventory.navidad.di.global.NavidadRuntime

class A11ConfigPeriodicRefreshWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Without an initialized runtime there is nothing to refresh, and returning success keeps
        // WorkManager from retrying this run.
        if (!NavidadRuntime.isInitialized) return Result.success()

        val service = NavidadRuntime.a11ConfigService
        val scheduler = NavidadRuntime.a11ConfigWorkScheduler

        val refreshResult = service.refreshOnce()
        val failure = refreshResult.errorOrNull()
        // Schedule a near-term refresh on transient errors so configs recover quickly.
        // Other config errors are not retried here.
        if (
            failure?.code == ConfigCode.FETCH_TIMEOUT ||
            failure?.code == ConfigCode.NO_NETWORK ||
            failure?.code == ConfigCode.FETCH_FAILED_IO
        ) {
            val config =
                service.a11Config.value
            val retryInterval = config?.configRetryInterval ?: A11Config.DEFAULT_RETRY_BACKOFF_INTERVAL
            scheduler.scheduleImmediateRefresh(applicationContext, retryInterval)
        }

        return Result.success()
    }
}
