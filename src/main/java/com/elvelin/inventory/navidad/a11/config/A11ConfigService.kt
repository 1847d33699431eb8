package com.elvelin.inventory.navidad.a11.config

import com.elvelin.inventory.api.errors.SiriusError
import com.elvelin.inventory.api.errors.SiriusResult
import kotlinx.coroutines.flow.StateFlow
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/** Fetches the SDK's remote config; handed in by the SDK's caller. */
interface A11ConfigService {
    /** The config last loaded, or null before the first. */
    val a11Config: StateFlow<A11Config?>

    suspend fun refreshOnce(): SiriusResult<A11Config, SiriusError>
}

data class A11Config(
    val telemetryConfig: TelemetryConfig? = null,
    val configRetryInterval: Duration = DEFAULT_RETRY_BACKOFF_INTERVAL,
) {
    companion object {
        /** How soon a failed refresh is tried again when no config says otherwise. */
        val DEFAULT_RETRY_BACKOFF_INTERVAL: Duration = 30.seconds
    }
}

/** Where telemetry goes; a null or blank endpoint leaves it to service discovery. */
data class TelemetryConfig(val endpoint: String?)
