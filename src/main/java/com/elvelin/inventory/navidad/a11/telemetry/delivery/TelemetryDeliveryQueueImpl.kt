/*
 * Delivers telemetry posts in the background. Each enqueue call launches deliver on the injected
 * scope and records the job under the object's monitor, which reset also takes. Each delivery loop
 * waits for connectivity, resolves the base URL and builds the endpoint URL with the
 * child-directed flag. It then posts the bodies, and the loop ends on success or when retries run
 * out.
 */
package com.elvelin.inventory.navidad.a11.telemetry.delivery

import com.elvelin.felis.core.networking.connectivity.ConnectivityObserver
import com.elvelin.felis.core.networking.connectivity.waitForNetwork
import com.elvelin.inventory.navidad.a11.privacy.A11PrivacyService
import com.elvelin.inventory.navidad.a11.telemetry.config.A11TelemetryBaseUrlResolver
import com.elvelin.inventory.navidad.a11.telemetry.logger.internalTelemetry
import com.elvelin.inventory.navidad.a11.telemetry.net.TelemetrySender
import com.elvelin.inventory.navidad.di.annotation.DefaultCoroutineScope
import javax.inject.Inject
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Retry-with-backoff implementation of [TelemetryDeliveryQueue].
 *
 * Each slot holds at most **one** enqueue coroutine. [enqueueInit] and [enqueueFailure]
 * drop the incoming request if that slot already holds a job; [reset] cancels
 * any in-flight retries and clears the slots.
 *
 * Retry waits on network availability first, then sleeps per the fixed backoff schedule
 * `10s → 20s → 30s → 60s`, giving up after the 4th failed retry.
 */
internal class TelemetryDeliveryQueueImpl
    @Inject
    constructor(
        @DefaultCoroutineScope private val scope: CoroutineScope,
        private val sender: TelemetrySender,
        private val baseUrlResolver: A11TelemetryBaseUrlResolver,
        private val privacyService: A11PrivacyService,
        private val connectivityObserver: ConnectivityObserver,
    ) : TelemetryDeliveryQueue {
        // These slots are read and written only inside synchronized(this). A finished job is never
        // cleared here, so after a delivery completes, later enqueues of that kind are still
        // dropped until reset.
        private var initJob: Job? = null
        private var failureJob: Job? = null

        override fun enqueueInit(
            jweBody: String,
            unencryptedBody: String,
        ) {
            synchronized(this) {
                if (initJob != null) return
                logInternal("enqueued ${TelemetryEndpoint.INIT.path}")
                initJob =
                    scope.launch {
                        deliver(TelemetryEndpoint.INIT, jweBody, unencryptedBody)
                    }
            }
        }

        override fun enqueueFailure(
            jweBody: String,
            unencryptedBody: String,
        ) {
            synchronized(this) {
                if (failureJob != null) return
                logInternal("enqueued ${TelemetryEndpoint.FAILURE.path}")
                failureJob =
                    scope.launch {
                        deliver(TelemetryEndpoint.FAILURE, jweBody, unencryptedBody)
                    }
            }
        }

        override fun reset() {
            synchronized(this) {
                if (initJob != null || failureJob != null) {
                    logInternal("reset, cancelling in-flight retries")
                }
                // Cancelling interrupts a job suspended in delay, and nulling the fields lets the
                // next enqueue launch a fresh job.
                initJob?.cancel()
                initJob = null
                failureJob?.cancel()
                failureJob = null
            }
        }

        private suspend fun deliver(
            endpoint: TelemetryEndpoint,
            jweBody: String,
            unencryptedBody: String,
        ) {
            // 1 initial attempt + up to BACKOFF_DURATIONS.size retries.
            var retryCount = 0
            while (true) {
                // Logs the pause only when offline; waitForNetwork is called on every pass.
                if (!connectivityObserver.isNetworkAvailable) {
                    logInternal("${endpoint.name} retry paused, waiting for network")
                }
                // Hold here until online.
                connectivityObserver.waitForNetwork()
                // A null base URL skips the post and counts as a failed attempt, so it uses up a
                // retry just like a failed send.
                val url = baseUrlResolver.resolve()?.let { TelemetryUrl.build(it, endpoint.path, privacyService.isChildDirected()) }
                if (url != null && sender.post(url, jweBody, unencryptedBody)) {
                    logInternal("${endpoint.name} event sent successfully ($url)")
                    return
                }
                // This is checked after each failure. With four durations, there is the initial
                // attempt plus retries 1 to 4, so the fifth failure (retryCount 4) drops the
                // event.
                if (retryCount >= BACKOFF_DURATIONS.size) {
                    logInternal("${endpoint.name} retries exhausted after ${BACKOFF_DURATIONS.size} retries, dropping event")
                    return
                }
                // retryCount 0 waits 10s, 1 waits 20s, 2 waits 30s and 3 waits 60s; the check
                // above keeps the index in range.
                val wait = BACKOFF_DURATIONS[retryCount]
                logInternal(
                    "${endpoint.name} send failed, scheduling retry ${retryCount + 1}/${BACKOFF_DURATIONS.size} in ${wait.inWholeSeconds}s",
                )
                delay(wait)
                retryCount += 1
            }
        }

        private fun logInternal(log: String) {
            Timber.Forest.internalTelemetry.d("[TelemetryDeliveryQueue] $log")
        }

        private companion object {
            val BACKOFF_DURATIONS: Array<Duration> = arrayOf(10.seconds, 20.seconds, 30.seconds, 60.seconds)
        }
    }
