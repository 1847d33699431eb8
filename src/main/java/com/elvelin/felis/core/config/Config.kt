package com.elvelin.felis.core.config

import com.elvelin.felis.core.config.domain.DeviceInfo

/**
 * The remote config, handed in by the SDK's caller.
 */
interface Config {
    suspend fun getDeviceInfo(): DeviceInfo?
}
