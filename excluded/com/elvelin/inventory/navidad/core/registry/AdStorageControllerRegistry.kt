/*
 * Hands out ad storage controllers from three separate maps keyed by ad unit, so each unit gets at
 * most one stored controller per map. Because the maps are independent, the same unit can hold up
 * to three different controllers at once. The three getters differ only in which map they read,
 * and all of them build missing entries through the type-based factory choice below.
 */
package com.elvelin.inventory.navidad.core.registry

import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.ads.banners.core.BannerAdStorageController
import com.elvelin.inventory.navidad.ads.mrec.core.MrecAdStorageController
import com.elvelin.inventory.navidad.core.storage.AdStorageController
import com.elvelin.inventory.navidad.core.storage.AdStorageControllerImpl
import java.util.concurrent.ConcurrentHashMap

/**
 * This class is responsible for creating and storing instances of [AdStorageController] while
 * ensuring that there is only one instance of a [AdStorageController] created per [AdUnits] in each cache.
 */
class AdStorageControllerRegistry(
    private val defaultControllerFactory: AdStorageControllerImpl.Factory,
    private val bannerControllerFactory: BannerAdStorageController.Factory,
    private val mrecControllerFactory: MrecAdStorageController.Factory
) {
    private val cache = ConcurrentHashMap<AdUnits, AdStorageController>()
    private val rtbCache = ConcurrentHashMap<AdUnits, AdStorageController>()
    private val preRtbCache = ConcurrentHashMap<AdUnits, AdStorageController>()

    fun getInstance(adUnit: AdUnits): AdStorageController {
        // Kotlin's getOrPut on a concurrent map may run createInstance more than once under a
        // race, but putIfAbsent keeps only the first result and every caller receives that one.
        return cache.getOrPut(adUnit) {
            createInstance(adUnit)
        }
    }

    fun getRtbInstance(adUnit: AdUnits): AdStorageController {
        return rtbCache.getOrPut(adUnit) {
            createInstance(adUnit)
        }
    }

    fun getPreRtbInstance(adUnit: AdUnits): AdStorageController {
        return preRtbCache.getOrPut(adUnit) {
            createInstance(adUnit)
        }
    }

    private fun createInstance(adUnit: AdUnits): AdStorageController {
        // Banner and MREC units get their own controller subclasses, and every other ad type falls
        // through to the default factory.
        return when (adUnit.type) {
            AdTypes.BANNER -> bannerControllerFactory.create(adUnit)
            AdTypes.MREC -> mrecControllerFactory.create(adUnit)
            else -> defaultControllerFactory.create(adUnit)
        }
    }
}
