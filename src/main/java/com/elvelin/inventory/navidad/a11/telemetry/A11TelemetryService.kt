package com.elvelin.inventory.navidad.a11.telemetry

/** Reports the SDK's failures to the collector; handed in by the SDK's caller. */
interface A11TelemetryService {
    fun reportFailure(message: String)
}
