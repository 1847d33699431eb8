/*
 * Implements EnvironmentInfo with fixed defaults, so a test sets only the fields it varies.
 * requireAdvertisingIdInfo returns the advertisingId property, which can be set to null to stand
 * for a device without an id.
 */
package com.elvelin

import com.elvelin.felis.core.info.EnvironmentInfo

/** The environment facts the tests hand in, as the SDK's caller would. */
data class TestEnvironment(
    override val deviceInfo: EnvironmentInfo.DeviceInfo = EnvironmentInfo.DeviceInfo(
        manufacturer = "Google", model = "Pixel 8", osVersion = "15",
        screenProperties = EnvironmentInfo.ScreenProperties(1080, 2400),
    ),
    val advertisingId: EnvironmentInfo.AdvertisingIdInfo? = EnvironmentInfo.AdvertisingIdInfo("ad-id-1", false),
    override val libraryVersion: String = "1.2.3",
    override val appId: String = "com.example.game",
    override val appVersionName: String = "4.5",
    override val countryCode: String? = "DE",
    override val appLanguage: String? = "de",
) : EnvironmentInfo {
    /**
     * Returns the constructor value at once without suspending.
     */
    override suspend fun requireAdvertisingIdInfo() = advertisingId
}
