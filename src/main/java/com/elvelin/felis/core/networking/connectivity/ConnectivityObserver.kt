package com.elvelin.felis.core.networking.connectivity

import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds

/** Whether the device is online now; handed in by the SDK's caller. */
interface ConnectivityObserver {
    val isNetworkAvailable: Boolean
}

/** Suspends until the network is available, checking once a second. */
suspend fun ConnectivityObserver.waitForNetwork() {
    while (!isNetworkAvailable) {
        delay(1.seconds)
    }
}
