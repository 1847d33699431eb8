/*
 * Describes the telemetry record for an SDK init event, which Moshi turns into JSON. The JSON keys
 * are the short codes in each @Json annotation, so renaming a Kotlin property leaves the wire
 * format unchanged.
 */
package com.elvelin.inventory.navidad.a11.telemetry.payload

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Moshi generates this class's adapter at build time. When decoding, properties with defaults may
 * be missing from the JSON, but sequenceNumber, appKey, sdkVersion, appId, appVersion and userId
 * must be present.
 */
@JsonClass(generateAdapter = true)
data class InitEventPayload(
    @Json(name = "eI") val eventId: String = "api-sdk-init",
    @Json(name = "sN") val sequenceNumber: Long,
    @Json(name = "aK") val appKey: String,
    @Json(name = "sV") val sdkVersion: String,
    @Json(name = "aId") val appId: String,
    @Json(name = "aV") val appVersion: String,
    @Json(name = "uI") val userId: String,
    @Json(name = "cCF") val countryCode: String? = null,
    @Json(name = "pPI") val publisherProvidedId: String? = null,
    @Json(name = "sSPS") val privacySettings: String? = null,
    
    // Device Fields
    @Json(name = "dMa") val deviceMake: String? = null,
    @Json(name = "dM") val deviceModel: String? = null,
    @Json(name = "dO") val deviceOs: String? = "android",
    @Json(name = "dOV") val deviceOsVersion: String? = null,
    @Json(name = "dW") val deviceWidth: Int? = null,
    @Json(name = "dH") val deviceHeight: Int? = null,
    @Json(name = "dL") val deviceLanguage: String? = null,
    @Json(name = "dIFA") val advertisingId: String? = null
)
