/*
 * Picks the display strategy for a banner ad unit from its configured strategy id. Only the
 * BEST_RANK id yields a strategy: a new BannerBestRankDisplayStrategy bound to that unit's storage
 * controller and the config's banner retry interval and load limit.
 */
package com.elvelin.inventory.navidad.ads.banners.core

import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.ads.banners.BannerBestRankDisplayStrategy
import com.elvelin.inventory.navidad.core.display.AdDisplayRegistry
import com.elvelin.inventory.navidad.core.display.AdDisplayStrategies
import com.elvelin.inventory.navidad.core.display.AdDisplayStrategy
import com.elvelin.inventory.navidad.core.registry.AdStorageControllerRegistry
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig

import javax.inject.Inject

import timber.log.Timber

internal class BannerAdDisplayRegistry @Inject constructor(
    private val adStorageControllerRegistry: AdStorageControllerRegistry
) : AdDisplayRegistry {

    override fun getAdDisplayStrategy(
        adUnit: AdUnits,
        displayStrategyConfig: NavidAdConfig.DisplayStrategyConfig
    ): AdDisplayStrategy? {
        // The id string is resolved to an AdDisplayStrategies value first, so any id that resolves
        // to something other than BEST_RANK ends up in the else branch.
        return when (AdDisplayStrategies.getFromString(displayStrategyConfig.id)) {
            AdDisplayStrategies.BEST_RANK ->
                BannerBestRankDisplayStrategy(
                    adStorageControllerRegistry.getInstance(adUnit),
                    displayStrategyConfig.bannerRetryLoadIntervalSecs,
                    displayStrategyConfig.bannerLoadCounterLimit
                ).also {
                    Timber.v("$adUnit DisplayRegistry getAdDisplayStrategy: $it")
                }

            else -> {
                Timber.d("$adUnit DisplayRegistry getAdDisplayStrategy: null.")
                // Callers get no strategy here, so they must handle null for unknown or
                // unsupported strategy ids.
                null
            }
        }
    }
}
