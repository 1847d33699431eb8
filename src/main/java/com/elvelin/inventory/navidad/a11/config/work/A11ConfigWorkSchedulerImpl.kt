/*
 * Schedules background config refreshes through WorkManager: one delayed request timed from the
 * last fetch plus a refresh interval, and one immediate request that retries with exponential
 * backoff. Each request is unique work enqueued with REPLACE, so a new call supersedes whatever of
 * that kind is still pending. Turning `isEnabled` off cancels both, and the scheduling calls do
 * nothing while it is off. All WorkManager access goes through `withWorkManager`, which catches
 * failures and, depending on how WorkManager is set up in the app, logs and reports them or
 * rethrows them in debuggable builds.
 */
package com.elvelin.inventory.navidad.a11.config.work

import android.content.ComponentName
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

import androidx.work.BackoffPolicy
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

import com.elvelin.felis.base.logger.client
import com.elvelin.felis.base.logger.internal
import com.elvelin.inventory.navidad.a11.config.work.worker.A11ConfigImmediateWorker
import com.elvelin.inventory.navidad.a11.config.work.worker.A11ConfigPeriodicRefreshWorker
import com.elvelin.inventory.navidad.a11.telemetry.A11TelemetryService

import dagger.Lazy

import java.util.concurrent.TimeUnit

import javax.inject.Inject

import kotlin.math.max
import kotlin.time.Duration
import timber.log.Timber

class A11ConfigWorkSchedulerImpl @Inject constructor(
    private val appContext: Context,
    private val telemetryService: Lazy<A11TelemetryService>
) : A11ConfigWorkScheduler {

    /**
     * Clock used to turn the absolute next-refresh time into a relative delay.
     */
    private val nowMs: () -> Long = { System.currentTimeMillis() }

    /**
     * Disabling cancels both unique works before the flag is stored. Re-enabling schedules
     * nothing; callers must schedule again.
     */
    override var isEnabled: Boolean = true
        set(value) {
            if (!value) {
                cancelAllWorkers()
            }
            field = value
        }

    override fun schedulePeriodicRefresh(
        context: Context,
        lastFetchEpochMs: Long,
        refreshInterval: Duration
    ) {
        if (!isEnabled) return

        val applicationContext = context.applicationContext
        withWorkManager(applicationContext) {
            // Example: last fetch at 1,000 ms with a 60 s interval gives 61,000; if now is 70,000,
            // the delay clamps to 0 and the work runs once a network is connected.
            val nextRefreshAt = lastFetchEpochMs + refreshInterval.inWholeMilliseconds
            val delayMs = max(0L, nextRefreshAt - nowMs())

            val workRequest = OneTimeWorkRequestBuilder<A11ConfigPeriodicRefreshWorker>()
                .setConstraints(NETWORK_CONSTRAINTS)
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .addTag(TAG_PERIODIC)
                .build()

            // REPLACE drops any pending request under this name, so only the most recently
            // computed delay stands.
            it.enqueueUniqueWork(
                UNIQUE_PERIODIC,
                ExistingWorkPolicy.REPLACE,
                workRequest
            )
        }
    }

    override fun scheduleImmediateRefresh(context: Context, backoffDelay: Duration) {
        if (!isEnabled) return

        val applicationContext = context.applicationContext
        withWorkManager(applicationContext) {
            val workRequest = OneTimeWorkRequestBuilder<A11ConfigImmediateWorker>()
                .setConstraints(NETWORK_CONSTRAINTS)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    backoffDelay.inWholeMilliseconds,
                    TimeUnit.MILLISECONDS
                )
                .addTag(TAG_IMMEDIATE)
                .build()

            it.enqueueUniqueWork(
                UNIQUE_IMMEDIATE,
                ExistingWorkPolicy.REPLACE,
                workRequest
            )
        }
    }

    override fun cancelAllWorkers() {
        // Uses the injected context because this call takes no caller context.
        withWorkManager(appContext) {
            it.cancelUniqueWork(UNIQUE_IMMEDIATE)
            it.cancelUniqueWork(UNIQUE_PERIODIC)
        }
    }

    private fun withWorkManager(
        context: Context,
        block: (WorkManager) -> Unit
    ) {
        // Catches failures from `getInstance`, such as an uninitialized WorkManager, and also any
        // exception thrown inside `block` while enqueuing or cancelling.
        try {
            val workManager = WorkManager.getInstance(context)
            block(workManager)
        } catch (ex: Throwable) {
            onWorkManagerUnavailable(context, ex)
        }
    }

    private fun onWorkManagerUnavailable(context: Context, ex: Throwable) {
        val hasInitializer = isWorkManagerInitializerDeclared(context)
        val customProvider = context.applicationContext is Configuration.Provider

        // With either auto-init source present, WorkManager may still come online later, so the
        // failure is treated as a startup race and this scheduling attempt is skipped.
        if (hasInitializer || customProvider) {
            Timber.internal("conf")
                .e(ex, "[ConfigWorkScheduler] WorkManager not ready yet (startup race), skipping scheduling; recovers on next foreground")
            telemetryService.get().reportFailure("WorkManager not yet ready!")
            return
        }

        // Neither the manifest WorkManagerInitializer nor Configuration.Provider exists, so
        // WorkManager can never come online.
        if (isDebuggable(context)) {
            // Fail loudly in debuggable builds so the misconfiguration surfaces immediately.
            telemetryService.get().reportFailure("WorkManager is not initialized (debug)")
            // Rethrows the original exception so the debug crash shows the real WorkManager error.
            throw ex
        }

        // Release builds: report and log the misconfiguration instead of crashing.
        telemetryService.get().reportFailure("WorkManager is not initialized!")
        Timber.client("conf")
            .e(ex, "WorkManager is not initialized: the WorkManagerInitializer startup provider is removed from the manifest and the Application does not implement Configuration.Provider. SDK background config refresh is disabled.")
    }

    private fun isWorkManagerInitializerDeclared(context: Context): Boolean {
        return try {
            // Looks for the androidx.startup provider, which lists `WorkManagerInitializer` as a
            // meta-data key when that initializer is still merged into the manifest.
            val component = ComponentName(context, "androidx.startup.InitializationProvider")
            val provider = context.packageManager.getProviderInfo(
                component,
                PackageManager.GET_META_DATA
            )
            provider.metaData?.containsKey("androidx.work.WorkManagerInitializer") == true
        } catch (_: Throwable) {
            false
        }
    }

    private fun isDebuggable(context: Context): Boolean =
        (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    companion object {
        const val TAG_PERIODIC = "A11_CONFIG_PERIODIC_TAG"
        const val TAG_IMMEDIATE = "A11_CONFIG_IMMEDIATE_TAG"
        const val UNIQUE_PERIODIC = "A11_CONFIG_PERIODIC"
        const val UNIQUE_IMMEDIATE = "A11_CONFIG_IMMEDIATE"

        /**
         * Shared by both requests, so neither runs until a connected network is available.
         */
        val NETWORK_CONSTRAINTS = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
    }
}
