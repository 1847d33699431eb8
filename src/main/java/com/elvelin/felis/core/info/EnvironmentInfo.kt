package com.elvelin.felis.core.info

/**
 * Facts about the app and device, handed in by the SDK's caller.
 */
interface EnvironmentInfo {
    val deviceInfo: DeviceInfo

    data class DeviceInfo(val manufacturer: String)
}
