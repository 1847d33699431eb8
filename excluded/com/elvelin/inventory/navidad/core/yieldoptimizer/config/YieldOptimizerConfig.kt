/*
 * Yield optimizer settings that Moshi reads from abbreviated JSON keys.
 */
package com.elvelin.inventory.navidad.core.yieldoptimizer.config

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Every field has a default, so a config with missing keys still parses.
 */
@JsonClass(generateAdapter = true)
internal data class YieldOptimizerConfig(
        @Json(name = "aACs") val adAdapterConfigs: List<AdCallConfig> = emptyList(),
        @Json(name = "cC") val cacherConfig: CacherConfig = CacherConfig(),
        @Json(name = "pDC") val priceDiscoveryConfig: PriceDiscoveryConfig = PriceDiscoveryConfig()
)
