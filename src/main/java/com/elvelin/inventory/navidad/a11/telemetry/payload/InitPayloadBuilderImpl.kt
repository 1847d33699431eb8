/*
 * Serializes an `InitEventPayload` to a JSON string from environment, device, privacy and identity
 * values. `build` first decides whether an advertising ID may be included. It then fills the
 * payload inside `with(environmentInfo)`, so bare names such as `appId` and `countryCode` come
 * from `environmentInfo`. The privacy label is picked by `privacySettings` from the same privacy
 * service.
 */
package com.elvelin.inventory.navidad.a11.telemetry.payload

import com.elvelin.felis.core.info.EnvironmentInfo
import com.elvelin.felis.core.networking.util.AppKeyHolder
import com.elvelin.inventory.navidad.a11.pps.A11PublisherProvidedSignalsContext
import com.elvelin.inventory.navidad.a11.privacy.A11PrivacyService
import com.elvelin.inventory.navidad.a11.telemetry.identity.A11TelemetryInstanceProvider
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import javax.inject.Inject

class InitPayloadBuilderImpl @Inject constructor(
    private val environmentInfo: EnvironmentInfo,
    private val privacyService: A11PrivacyService,
    private val ppsContext: A11PublisherProvidedSignalsContext,
    private val instanceProvider: A11TelemetryInstanceProvider,
) : InitPayloadBuilder {

    /**
     * The adapter is created once per builder and reused by every `build` call.
     */
    private val adapter: JsonAdapter<InitEventPayload> = Moshi.Builder().build().adapter(
        InitEventPayload::class.java)

    override suspend fun build(): String {

        // The advertising ID is left out for child-directed traffic and when ad tracking is limited
        val advertisingId: String? = if (privacyService.isChildDirected() != true) {
            environmentInfo.requireAdvertisingIdInfo()
                ?.takeUnless { it.isLimitAdTrackingEnabled }
                ?.id
        } else null

        return with(environmentInfo) {
            val screenProperties = deviceInfo.screenProperties
            adapter.toJson(
                InitEventPayload(
                    sequenceNumber = instanceProvider.nextSequenceNumber(),
                    appKey = AppKeyHolder.appKey,
                    sdkVersion = libraryVersion,
                    appId = appId,
                    appVersion = appVersionName,
                    userId = instanceProvider.getInstanceId(),
                    countryCode = countryCode,
                    privacySettings = privacySettings(),
                    deviceMake = deviceInfo.manufacturer,
                    deviceModel = deviceInfo.model,
                    deviceOsVersion = deviceInfo.osVersion,
                    deviceWidth = screenProperties.width,
                    deviceHeight = screenProperties.height,
                    deviceLanguage = appLanguage,
                    advertisingId = advertisingId,
                    publisherProvidedId = ppsContext.userId.value
                )
            )
        }
    }

    /**
     * The checks run in order, so child-directed wins over `doNotSell`. For example,
     * child-directed true with `doNotSell` false gives "child_directed". A null `doNotSell` with
     * no child-directed flag gives null.
     */
    private fun privacySettings() : String? = when {
        privacyService.isChildDirected() == true -> "child_directed"
        privacyService.doNotSell.value == true -> "do_not_sell_is_true"
        privacyService.doNotSell.value == false -> "do_not_sell_is_false"
        else -> null
    }
}
