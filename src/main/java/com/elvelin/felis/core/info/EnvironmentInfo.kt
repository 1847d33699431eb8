package com.elvelin.felis.core.info

/**
 * Facts about the app and device, handed in by the SDK's caller.
 */
interface EnvironmentInfo {
    val deviceInfo: DeviceInfo
    val libraryVersion: String
    val appId: String
    val appVersionName: String
    val countryCode: String?
    val appLanguage: String?

    /** The advertising id, or null when it cannot be read. */
    suspend fun requireAdvertisingIdInfo(): AdvertisingIdInfo?

    data class DeviceInfo(
        val manufacturer: String,
        val model: String = "",
        val osVersion: String = "",
        val screenProperties: ScreenProperties = ScreenProperties(0, 0),
    )

    data class ScreenProperties(val width: Int, val height: Int)

    data class AdvertisingIdInfo(val id: String?, val isLimitAdTrackingEnabled: Boolean)
}
