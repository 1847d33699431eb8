package com.elvelin.inventory.navidad.a11.telemetry.delivery

/** Delivers telemetry events to the collector, retrying while it cannot. */
interface TelemetryDeliveryQueue {
    fun enqueueInit(jweBody: String, unencryptedBody: String)

    fun enqueueFailure(jweBody: String, unencryptedBody: String)

    fun reset()
}

enum class TelemetryEndpoint(val path: String) {
    INIT("init"),
    FAILURE("failure"),
}

object TelemetryUrl {
    /** The endpoint's URL under [base]; child-directed traffic is marked with coppa=1. */
    fun build(base: String, path: String, isChildDirected: Boolean?): String {
        val url = "${base.trimEnd('/')}/$path"
        return if (isChildDirected == true) "$url?coppa=1" else url
    }
}
