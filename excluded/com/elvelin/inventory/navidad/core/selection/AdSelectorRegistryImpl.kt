/*
 * Builds the selection pieces for an ad unit from its config: ad selectors through
 * adSelectorFactory, stop conditions through stopConditionFactory and selector processors through
 * adSelectorProcessorFactory. Each selector is created with this registry passed in, so it can
 * come back here for its stop conditions and processors. Selector configs whose id
 * AdSelectors.getFromString cannot resolve are logged as errors and dropped, and the rest of the
 * list is still built.
 */
package com.elvelin.inventory.navidad.core.selection

import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.core.selection.conditions.StopCondition
import com.elvelin.inventory.navidad.core.selection.processors.AdSelectorProcessor
import com.elvelin.inventory.navidad.logging.logger
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig

import javax.inject.Inject

class AdSelectorRegistryImpl @Inject constructor(
    private val adSelectorFactory: AdSelectorFactory,
    private val stopConditionFactory: StopConditionFactory,
    private val adSelectorProcessorFactory: AdSelectorProcessorFactory
) : AdSelectorRegistry {
    override fun getAdSelectors(
        config: NavidAdConfig.AdUnitConfig,
        publisherAdConfig: PublisherAdConfig,
        taskExecutorService: TaskExecutorService
    ): List<AdSelector> {
        logger().debug("getAdSelectors() - Entry")
        // The result can be shorter than config.adSelectorConfigs, because entries with unknown
        // ids are skipped.
        val selectors = getAdSelectorsByUnitType(publisherAdConfig, config, taskExecutorService)
        logger().debug("getAdSelectors(Selectors - $selectors) - Exit")
        return selectors
    }

    override fun getStopConditions(config: NavidAdConfig.AdSelectorConfig): List<StopCondition> {
        logger().debug("getStopConditions() - Entry")
        val stopConditions = stopConditionFactory.createInstanceList(config)
        logger().debug("getStopConditions(Selectors - $stopConditions) - Exit")
        return stopConditions
    }

    /**
     * The two overloads make the same factory call and differ only in the config type they accept:
     * a selector config here, a block item config below.
     */
    override fun getSelectorProcessors(
        config: NavidAdConfig.AdSelectorConfig,
        adUnit: AdUnits,
        adAdapters: List<AdAdapter>,
        taskExecutorService: TaskExecutorService
    ): List<AdSelectorProcessor> =
        adSelectorProcessorFactory.createInstances(config, adUnit, adAdapters, taskExecutorService)

    override fun getSelectorProcessors(
        config: NavidAdConfig.BlockItemConfig,
        adUnit: AdUnits,
        adAdapters: List<AdAdapter>,
        taskExecutorService: TaskExecutorService
    ): List<AdSelectorProcessor> =
        adSelectorProcessorFactory.createInstances(config, adUnit, adAdapters, taskExecutorService)

    /**
     * Walks adSelectorConfigs.values in the map's iteration order. For example, three configs
     * where one id is unknown yield two selectors in the order of the remaining two.
     */
    private fun getAdSelectorsByUnitType(
        publisherAdConfig: PublisherAdConfig,
        config: NavidAdConfig.AdUnitConfig,
        taskExecutorService: TaskExecutorService
    ): List<AdSelector> =
        config.adSelectorConfigs.values.map { adSelectorConfig ->
            val adSelector = with(adSelectorConfig) {
                // A null lookup is logged inside also. The ?.let that follows then skips creation,
                // so that entry maps to null.
                AdSelectors.getFromString(id).also {
                    if (it == null) {
                        logger().error("No adSelector registered for BE ids [beSelectorId: $id]")
                    }
                }?.let {
                    // Inside with(adSelectorConfig), a bare this is the selector config, so the
                    // registry must be passed with the labelled this@AdSelectorRegistryImpl.
                    adSelectorFactory.createInstance(
                        adSelector = it,
                        taskExecutorService = taskExecutorService,
                        adUnitConfig = config,
                        adSelectorConfig = this,
                        publisherAdConfig = publisherAdConfig,
                        adSelectorRegistry = this@AdSelectorRegistryImpl
                    )
                }
            }
            // This is null for unresolved ids, and the mapNotNull below removes every null before
            // the list is returned.
            adSelector
        }.mapNotNull { it }
}
