/*
 * Drives ad selection for one ad unit by handing every dependency to BaseAdSelectorController and
 * adding three things on top. It checks the app config to tell whether the unit is enabled, and it
 * routes selection through a wrapped load callback. It also reads icon data from whichever ad
 * result the storage controller holds.
 */
package com.elvelin.inventory.navidad.ads.gamewallgrid

import android.app.Activity
import com.elvelin.inventory.api.O7AdsLoadCallback
import com.elvelin.inventory.api.core.AdIconData
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.api.errors.valueOrNull
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.ads.interstitials.GameWallGridBaseAdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapterRegistry
import com.elvelin.inventory.navidad.core.common.AppLifecycleProvider
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.core.common.running.ComponentRunningController
import com.elvelin.inventory.navidad.core.selection.AdSelectorRegistry
import com.elvelin.inventory.navidad.core.selection.BaseAdSelectorController
import com.elvelin.inventory.navidad.core.storage.AdStorageController
import com.elvelin.inventory.navidad.core.yieldoptimizer.YieldOptimizerFactory

class GameWallGridAdSelectorController(
    adAdapterRegistry: AdAdapterRegistry,
    adSelectorRegistry: AdSelectorRegistry,
    adStorageController: AdStorageController,
    taskExecutorService: TaskExecutorService,
    appServices: AppServices,
    componentRunningController: ComponentRunningController,
    appLifecycleProvider: AppLifecycleProvider,
    adUnit: AdUnits,
    yieldOptimizerFactory: YieldOptimizerFactory
) : BaseAdSelectorController(
    adAdapterRegistry = adAdapterRegistry,
    adSelectorRegistry = adSelectorRegistry,
    adStorageController = adStorageController,
    taskExecutorService = taskExecutorService,
    appServices = appServices,
    componentRunningController = componentRunningController,
    appLifecycleProvider = appLifecycleProvider,
    adUnit = adUnit,
    yieldOptimizerFactory = yieldOptimizerFactory
) {
    /**
     * The result is true only when the config has an entry for this unit; a null from valueOrNull
     * or no matching unit config both give false.
     */
    suspend fun isEnabled(): Boolean = appServices.configService
        .getOrFetchConfig()
        .valueOrNull()
        ?.adUnitConfigBy(adUnit = adUnit) != null

    override suspend fun startSelection(activity: Activity, o7AdsLoadCallback: O7AdsLoadCallback) {
        // The base selection receives a wrapper built from the caller's callback, this controller
        // and the activity, not the caller's callback itself.
        super.startSelection(activity, GameWallGridStartSelectionCallback(o7AdsLoadCallback, this, activity))
    }

    fun getIconData(): AdIconData? {
        // Only an adapter of type GameWallGridBaseAdAdapter yields icon data; a missing stored
        // result or any other adapter type returns null.
        return (adStorageController.retrieveAdResult(null)?.adAdapter as? GameWallGridBaseAdAdapter)
            ?.iconData
    }
}
