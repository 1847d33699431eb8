package com.elvelin.inventory.navidad.a11.telemetry.payload

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** The ad a lifecycle event is about. */
@JsonClass(generateAdapter = true)
data class LifecycleAdInfoPayload(
    @Json(name = "aN") val adNetworkName: String? = null,
    @Json(name = "iI") val impressionId: String? = null,
)

/** Free-form detail of a lifecycle event. */
@JsonClass(generateAdapter = true)
data class LifecycleEventDataPayload(
    @Json(name = "m") val message: String? = null,
)
