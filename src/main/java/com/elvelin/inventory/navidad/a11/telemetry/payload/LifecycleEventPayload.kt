/*
 * Describes the JSON shape of one lifecycle telemetry event, mapping each property to a short wire
 * key through Moshi's @Json names. Identity fields and event id have no default, while every other
 * field is nullable and defaults to null.
 */
package com.elvelin.inventory.navidad.a11.telemetry.payload

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LifecycleEventPayload(
    @Json(name = "eI")
    val eventId: String,
    @Json(name = "sN")
    val sequenceNumber: Long,
    @Json(name = "dM")
    val durationMillis: Long? = null,
    @Json(name = "aU")
    val adUnit: String? = null,
    @Json(name = "nI")
    val sdkAdapter: String? = null,
    @Json(name = "aAI")
    val adAdapterId: String? = null,
    @Json(name = "fR")
    val failReason: String? = null,
    @Json(name = "aI")
    val adInfo: LifecycleAdInfoPayload? = null,
    @Json(name = "d")
    val data: LifecycleEventDataPayload? = null,
    @Json(name = "aK")
    val appKey: String,
    @Json(name = "sV")
    val sdkVersion: String,
    @Json(name = "aId")
    val appId: String,
    @Json(name = "aV")
    val appVersion: String,
    @Json(name = "uI")
    val userId: String,
    @Json(name = "v")
    val variant: String? = null,
    @Json(name = "cCF")
    val countryCode: String? = null,
    @Json(name = "pPI")
    val publisherProvidedId: String? = null,
)
