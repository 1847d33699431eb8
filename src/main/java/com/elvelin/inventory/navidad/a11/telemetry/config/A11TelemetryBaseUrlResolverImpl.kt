/*
 * Resolves the telemetry base URL, preferring a non-blank endpoint from the current config and
 * otherwise deriving a collector host from the first discovered host URL, giving null when neither
 * yields a value.
 */
package com.elvelin.inventory.navidad.a11.telemetry.config

import com.elvelin.felis.core.networking.servicediscovery.HostProvider
import com.elvelin.inventory.navidad.a11.config.A11ConfigService
import javax.inject.Inject

class A11TelemetryBaseUrlResolverImpl
    @Inject
    constructor(
        private val configService: A11ConfigService,
    ) : A11TelemetryBaseUrlResolver {
        override fun resolve(): String? =
            configuredEndpoint()
                ?: discoveryFallback()

        private fun configuredEndpoint(): String? =
            configService.a11Config.value
                ?.telemetryConfig
                ?.endpoint
                ?.takeIf { it.isNotBlank() }

        private fun discoveryFallback(): String? =
            HostProvider.hostUrls
                .firstOrNull()
                ?.takeIf { it.contains(CONFIG_HOST_PREFIX) }
                ?.replaceFirst(CONFIG_HOST_PREFIX, COLLECTOR_HOST_PREFIX)

        private companion object {
            const val CONFIG_HOST_PREFIX = "://config."
            const val COLLECTOR_HOST_PREFIX = "://ec."
        }
    }
