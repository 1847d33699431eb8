package com.elvelin.inventory.navidad.a11.telemetry.identity

/** This SDK instance's id and its telemetry event numbering. */
interface A11TelemetryInstanceProvider {
    fun nextSequenceNumber(): Long

    fun getInstanceId(): String
}
