package com.elvelin.inventory.navidad.a11.telemetry.config

/** The collector's base URL, or null when none is known. */
interface A11TelemetryBaseUrlResolver {
    fun resolve(): String?
}
