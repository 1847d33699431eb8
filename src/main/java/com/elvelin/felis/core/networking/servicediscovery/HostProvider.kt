package com.elvelin.felis.core.networking.servicediscovery

/** The SDK's discovered service hosts, best first; filled when the SDK starts. */
object HostProvider {
    @Volatile
    var hostUrls: List<String> = emptyList()
}
