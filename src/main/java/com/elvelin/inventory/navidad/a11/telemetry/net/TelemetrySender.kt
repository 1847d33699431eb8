package com.elvelin.inventory.navidad.a11.telemetry.net

/** Posts a telemetry event; true when the collector took it. Handed in by the SDK's caller. */
interface TelemetrySender {
    suspend fun post(url: String, jweBody: String, unencryptedBody: String): Boolean
}
