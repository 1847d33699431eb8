/*
 * Turns a backend selector id into an AdSelectors value and builds the matching AdSelector for one
 * publisher ad unit. Storage controllers come from the shared registry, so every selector built
 * for the same ad unit reads and writes the same RTB controller. Those that also take a pre-RTB
 * controller share that one too. Only the block-mediation variant uses the ad unit and selector
 * configs beyond the timeout, and it passes them on to build its mediation blocks.
 */
package com.elvelin.inventory.navidad.core.selection

import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbNotificationHandler
import com.elvelin.inventory.navidad.core.adapters.AdAdapterRegistry
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.core.registry.AdStorageControllerRegistry
import com.elvelin.inventory.navidad.core.selection.blocks.MediationBlockRegistry
import com.elvelin.inventory.navidad.core.storage.AdStorageController
import com.elvelin.inventory.navidad.logging.logger
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import javax.inject.Inject

/**
 * This factory is responsible for creating subclasses of [AdSelector]
 */
class AdSelectorFactory @Inject constructor(
    private val adStorageControllerRegistry: AdStorageControllerRegistry,
    private val rtbNotificationHandler: RtbNotificationHandler,
    private val adAdapterRegistry: AdAdapterRegistry,
) {
    companion object {

        /**
         * Unknown ids are not rejected with an exception: the method logs an error and returns
         * null, and the caller must handle the missing selector.
         */
        fun convertFromBeToType(beSelectorId: String): AdSelectors? {
            val adSelector = AdSelectors.getFromString(beSelectorId)
            if (adSelector == null) {
                logger().error("No adSelector registered for BE ids [beSelectorId: $beSelectorId]")
            }
            return adSelector
        }
    }

    fun createInstance(
        adSelector : AdSelectors,
        taskExecutorService: TaskExecutorService,
        adUnitConfig: NavidAdConfig.AdUnitConfig,
        adSelectorConfig: NavidAdConfig.AdSelectorConfig,
        publisherAdConfig: PublisherAdConfig,
        adSelectorRegistry: AdSelectorRegistry,
    ): AdSelector {
        val adUnit = publisherAdConfig.adUnit
        // This is fetched before the branch because every selector kind takes it. The first call
        // for a unit creates the controller, and later calls return that same instance.
        val rtbStorageController = adStorageControllerRegistry.getRtbInstance(adUnit)
        // The when is used as an expression with no else branch, so it must cover every
        // AdSelectors value. Adding a value requires a new branch here or the code does not
        // compile.
        return when (adSelector) {
            AdSelectors.DYNAMIC_MEDIATION_01 -> {
                BaseDynamicMediation01AdSelector(
                    adStorageController = rtbStorageController,
                    taskExecutorService = taskExecutorService,
                    selectorTimeoutSecs = adSelectorConfig.selectorTimeoutSecs,
                    rtbNotificationHandler = rtbNotificationHandler,
                )
            }

            AdSelectors.HYBRID_MEDIATION_01 -> {
                // Only banner, interstitial and rewarded units get a pre-RTB controller, and any
                // other type, such as MREC, passes null to the selector.
                val preRtbStorageController = when(adUnit.type){
                    AdTypes.BANNER,
                    AdTypes.INTERSTITIAL,
                    AdTypes.REWARDED -> adStorageControllerRegistry.getPreRtbInstance(adUnit)
                    else -> null
                }
                // A new RtbSelectorUtil is built for each selector rather than shared between
                // them.
                BaseHybridMediation01AdSelector(
                    adStorageController = rtbStorageController,
                    preRtbStorageController = preRtbStorageController,
                    taskExecutorService = taskExecutorService,
                    selectorTimeoutSecs = adSelectorConfig.selectorTimeoutSecs,
                    rtbSelectorUtil = RtbSelectorUtil(),
                    rtbNotificationHandler = rtbNotificationHandler
                )
            }

            // Unlike the hybrid branch above, this variant takes no pre-RTB controller.
            AdSelectors.OPTIMIZED_HYBRID_MEDIATION_01 -> {
                BaseOptimizedHybridMediation01AdSelector(
                    adStorageController = rtbStorageController,
                    taskExecutorService = taskExecutorService,
                    selectorTimeoutSecs = adSelectorConfig.selectorTimeoutSecs,
                    rtbNotificationHandler = rtbNotificationHandler
                )
            }
            AdSelectors.BLOCK_MEDIATION_MAX_PRICE_01 -> {
                // This follows the same type rule as the hybrid branch: units other than banner,
                // interstitial and rewarded get null.
                val preRtbStorageController = when(adUnit.type){
                    AdTypes.BANNER,
                    AdTypes.INTERSTITIAL,
                    AdTypes.REWARDED -> adStorageControllerRegistry.getPreRtbInstance(adUnit)
                    else -> null
                }
                // The blocks are built before the selector. They receive the selector registry and
                // this selector id along with all three configs, so block construction depends on
                // the same inputs passed to createInstance.
                val adNetworkMediationBlocks = MediationBlockRegistry.createMediationBlocks(
                    adUnitConfig = adUnitConfig,
                    adSelectorConfig = adSelectorConfig,
                    publisherAdConfig = publisherAdConfig,
                    adAdapterRegistry = adAdapterRegistry,
                    adSelectorRegistry = adSelectorRegistry,
                    adSelector = adSelector,
                    taskExecutorService = taskExecutorService
                )
                BlockMediation01AdSelector(
                    adStorageController = rtbStorageController,
                    preRtbStorageController = preRtbStorageController,
                    rtbNotificationHandler = rtbNotificationHandler,
                    adMediationBlocks = adNetworkMediationBlocks,
                    taskExecutorService = taskExecutorService,
                    selectorTimeoutSecs = adSelectorConfig.selectorTimeoutSecs
                )
            }
        }
    }
}
