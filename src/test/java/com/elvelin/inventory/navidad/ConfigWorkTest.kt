/*
 * Drives A11ConfigWorkSchedulerImpl against WorkManager's test harness. It checks how the periodic
 * and immediate unique works are scheduled, replaced and cancelled, how a missing WorkManager is
 * reported, and what the workers do with each refresh result of the config service given to
 * NavidadRuntime.initialize. Work runs on a SynchronousExecutor once the test driver marks its
 * constraints met, and runOnce polls for the result. The runtime is shut down after each test so
 * one test's service does not carry into the next.
 */
package com.elvelin.inventory.navidad

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.elvelin.inventory.api.errors.ConfigCode
import com.elvelin.inventory.api.errors.SiriusError
import com.elvelin.inventory.api.errors.SiriusResult
import com.elvelin.inventory.navidad.a11.config.A11Config
import com.elvelin.inventory.navidad.a11.config.work.A11ConfigWorkScheduler
import com.elvelin.inventory.navidad.a11.config.work.A11ConfigWorkSchedulerImpl
import com.elvelin.inventory.navidad.a11.telemetry.A11TelemetryService
import com.elvelin.inventory.navidad.di.global.NavidadRuntime
import dagger.Lazy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.UUID
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

@RunWith(RobolectricTestRunner::class)
class ConfigWorkTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Messages the scheduler sends to telemetry, in the order sent.
     */
    private val reported = mutableListOf<String>()
    /**
     * The telemetry service comes through dagger.Lazy, and this one only records the messages it
     * gets.
     */
    private val scheduler = A11ConfigWorkSchedulerImpl(context, Lazy {
        object : A11TelemetryService {
            override fun reportFailure(message: String) {
                reported += message
            }
        }
    })

    /**
     * Tests that schedule work must call this first. initializeTestWorkManager installs the test
     * instance that getInstance then returns, and SynchronousExecutor runs work on the calling
     * thread.
     */
    private fun startWorkManager(): WorkManager {
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
            Configuration.Builder().setMinimumLoggingLevel(Log.DEBUG).setExecutor(SynchronousExecutor()).build())
        return WorkManager.getInstance(context)
    }

    /**
     * The future's get() blocks. The list can still hold cancelled entries of work that was
     * replaced under the same name.
     */
    private fun WorkManager.unique(name: String) = getWorkInfosForUniqueWork(name).get()

    /** Meets the work's network constraint and waits until WorkManager has run it once. */
    private fun WorkManager.runOnce(name: String): WorkInfo {
        // single() throws if the name has no work or more than one.
        val id: UUID = unique(name).single().id
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(id)
        // Polls up to 200 times, 10 ms apart. A work back in ENQUEUED with an attempt counted has
        // run once and is waiting for a retry or its next period.
        repeat(200) {
            val info = getWorkInfoById(id).get()!!
            if (info.state.isFinished || (info.runAttemptCount > 0 && info.state == WorkInfo.State.ENQUEUED)) return info
            Thread.sleep(10)
        }
        error("work $name did not run")
    }

    @After
    fun stopRuntime() = NavidadRuntime.shutdown()

    @Test
    fun refreshesAreScheduledReplacedAndCancelled() {
        val workManager = startWorkManager()
        // The last refresh was 5 minutes ago and the interval is 15 minutes, so the first run is
        // due in about 10 minutes. The range allows for the clock moving on.
        scheduler.schedulePeriodicRefresh(context, System.currentTimeMillis() - 5.minutes.inWholeMilliseconds, 15.minutes)
        val first = workManager.unique(A11ConfigWorkSchedulerImpl.UNIQUE_PERIODIC).single()
        assertTrue(first.initialDelayMillis in 9.minutes.inWholeMilliseconds..10.minutes.inWholeMilliseconds)
        assertTrue(first.tags.contains(A11ConfigWorkSchedulerImpl.TAG_PERIODIC))
        // A last refresh at 0 makes the interval long overdue, so the delay is 0. Scheduling again
        // replaces the unique work, and the old entry can remain listed, hence the filter on
        // ENQUEUED.
        scheduler.schedulePeriodicRefresh(context, 0, 15.minutes)
        val replacement = workManager.unique(A11ConfigWorkSchedulerImpl.UNIQUE_PERIODIC).single { it.state == WorkInfo.State.ENQUEUED }
        assertTrue(replacement.id != first.id)
        assertEquals(0, replacement.initialDelayMillis)

        // Immediate work carries a backoff delay and waits for a connected network.
        scheduler.scheduleImmediateRefresh(context, 45.seconds)
        val immediate = workManager.unique(A11ConfigWorkSchedulerImpl.UNIQUE_IMMEDIATE).single()
        assertEquals(WorkInfo.State.ENQUEUED, immediate.state)
        assertTrue(immediate.constraints.requiredNetworkType == androidx.work.NetworkType.CONNECTED)

        // Disabling cancels immediate work already enqueued. A later schedule call leaves the name
        // with one entry.
        scheduler.isEnabled = false
        assertTrue(workManager.unique(A11ConfigWorkSchedulerImpl.UNIQUE_IMMEDIATE).all { it.state == WorkInfo.State.CANCELLED })
        scheduler.scheduleImmediateRefresh(context, 45.seconds)
        assertEquals(1, workManager.unique(A11ConfigWorkSchedulerImpl.UNIQUE_IMMEDIATE).size)
    }

    @Test
    fun withoutWorkManagerSchedulingIsReportedOrThrowsInADebuggableApp() {
        // Clearing the delegate leaves no WorkManager. In a non-debuggable app the scheduler
        // reports the failure and returns normally.
        WorkManagerImpl.setDelegate(null)
        scheduler.scheduleImmediateRefresh(context, 45.seconds)
        assertEquals(listOf("WorkManager is not initialized!"), reported)
        // Marked debuggable, the same failure throws IllegalStateException, and the debug message
        // is reported too.
        context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        assertThrows(IllegalStateException::class.java) { scheduler.schedulePeriodicRefresh(context, 0, 1.minutes) }
        assertEquals("WorkManager is not initialized (debug)", reported.last())
    }

    /**
     * Builds one queued refresh result for TestConfigService.
     */
    private fun failure(code: ConfigCode) = SiriusResult.Failure(SiriusError(code))

    @Test
    fun immediateWorkerSucceedsRetriesOrGivesUpByResult() {
        val workManager = startWorkManager()
        // With no runtime initialized, the immediate worker still ends SUCCEEDED.
        scheduler.scheduleImmediateRefresh(context, 10.seconds)
        assertEquals(WorkInfo.State.SUCCEEDED, workManager.runOnce(A11ConfigWorkSchedulerImpl.UNIQUE_IMMEDIATE).state)

        // An HTTP error makes the worker retry: it is ENQUEUED after one attempt with one refresh.
        // The next run finds the queue empty and succeeds with a second refresh.
        val service = TestConfigService(results = mutableListOf(failure(ConfigCode.FETCH_HTTP_ERROR)))
        NavidadRuntime.initialize(service, scheduler)
        scheduler.scheduleImmediateRefresh(context, 10.seconds)
        val retried = workManager.runOnce(A11ConfigWorkSchedulerImpl.UNIQUE_IMMEDIATE)
        assertEquals(WorkInfo.State.ENQUEUED, retried.state)
        assertEquals(1, service.refreshes)
        scheduler.scheduleImmediateRefresh(context, 10.seconds)
        assertEquals(WorkInfo.State.SUCCEEDED, workManager.runOnce(A11ConfigWorkSchedulerImpl.UNIQUE_IMMEDIATE).state)
        assertEquals(2, service.refreshes)

        service.a11Config.value = A11Config()
        // An app-key mismatch ends SUCCEEDED after a single refresh, so this code is not retried.
        val mismatch = TestConfigService(results = mutableListOf(failure(ConfigCode.APP_KEY_MISMATCH)))
        NavidadRuntime.initialize(mismatch, scheduler)
        scheduler.scheduleImmediateRefresh(context, 10.seconds)
        assertEquals(WorkInfo.State.SUCCEEDED, workManager.runOnce(A11ConfigWorkSchedulerImpl.UNIQUE_IMMEDIATE).state)
        assertEquals(1, mismatch.refreshes)
    }

    @Test
    fun periodicWorkerSchedulesAQuickRetryAfterTransientFailures() {
        val workManager = startWorkManager()
        val retries = mutableListOf<Duration>()
        // Delegates everything to the real scheduler except immediate refreshes, which are only
        // recorded with their backoff. The periodic worker reaches it through the runtime.
        val recorder = object : A11ConfigWorkScheduler by scheduler {
            override fun scheduleImmediateRefresh(context: Context, backoffDelay: Duration) {
                retries += backoffDelay
            }
        }
        // Each periodic run consumes one of these three failures in order.
        val service = TestConfigService(results = mutableListOf(
            failure(ConfigCode.FETCH_TIMEOUT), failure(ConfigCode.NO_NETWORK), failure(ConfigCode.PARSE_FAILED)))
        NavidadRuntime.initialize(service, recorder)
        // Rescheduling with a last refresh of 0 makes the periodic work due at once before it
        // runs.
        fun runPeriodic(): WorkInfo {
            scheduler.schedulePeriodicRefresh(context, 0, 1.minutes)
            return workManager.runOnce(A11ConfigWorkSchedulerImpl.UNIQUE_PERIODIC)
        }
        // A timeout with no config asks for a quick retry at DEFAULT_RETRY_BACKOFF_INTERVAL and
        // still ends SUCCEEDED.
        assertEquals(WorkInfo.State.SUCCEEDED, runPeriodic().state)
        // Once the config sets a 90 second retry interval, the NO_NETWORK retry uses it.
        // PARSE_FAILED requests no retry, which leaves two recorded backoffs.
        service.a11Config.value = A11Config(configRetryInterval = 90.seconds)
        runPeriodic()
        assertEquals(WorkInfo.State.SUCCEEDED, runPeriodic().state)
        assertEquals(listOf(A11Config.DEFAULT_RETRY_BACKOFF_INTERVAL, 90.seconds), retries)
        assertEquals(3, service.refreshes)
    }
}
