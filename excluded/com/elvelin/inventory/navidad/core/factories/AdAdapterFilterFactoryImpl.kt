/*
 * Turns the filter names listed in an adapter config into a list of AdapterFilter instances.
 * createInstanceList walks the names in order, maps each one to an AdapterFilters value, drops
 * values not marked configurable and asks createNewInstance to build the rest. Most filters built
 * here receive the injected AppServices, ConnectivityObserver or PerformanceTracker, and several
 * are wrapped in PerformanceTrackerFilter together with that tracker. A filter whose construction
 * throws is logged and left out, so the returned list can be shorter than the configured names.
 */
package com.elvelin.inventory.navidad.core.factories

import com.elvelin.felis.core.networking.connectivity.ConnectivityObserver
import com.elvelin.felis.core.performance.PerformanceTracker
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.core.adapters.filters.AdapterFilter
import com.elvelin.inventory.navidad.core.adapters.filters.CapAdapterFilter
import com.elvelin.inventory.navidad.core.adapters.filters.ConnectionFilter
import com.elvelin.inventory.navidad.core.adapters.filters.CustomAgeFilter
import com.elvelin.inventory.navidad.core.adapters.filters.HbDataFilter
import com.elvelin.inventory.navidad.core.adapters.filters.IbaAdapterFilter
import com.elvelin.inventory.navidad.core.adapters.filters.OptOutFilter
import com.elvelin.inventory.navidad.core.adapters.filters.OverAgeFilter
import com.elvelin.inventory.navidad.core.adapters.filters.PerformanceTrackerFilter
import com.elvelin.inventory.navidad.core.adapters.filters.SdkStateFilter
import com.elvelin.inventory.navidad.core.adapters.filters.StorageFilter
import com.elvelin.inventory.navidad.core.adapters.filters.TestSdkFilter
import com.elvelin.inventory.navidad.core.adapters.filters.UnderAgeFilter
import com.elvelin.inventory.navidad.core.adapters.filters.UnknownOrUnderAgeFilter
import com.elvelin.inventory.navidad.core.adapters.filters.UserDataFilter
import com.elvelin.inventory.navidad.core.common.AdapterFilters
import com.elvelin.inventory.navidad.logging.logger
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import javax.inject.Inject

internal class AdAdapterFilterFactoryImpl @Inject constructor(
    private val appServices: AppServices,
    private val connectivityObserver: ConnectivityObserver,
    private val performanceTracker: PerformanceTracker
) : AdAdapterFilterFactory {
    /**
     * The result keeps config order and is a new mutable list on each call; a name listed twice
     * yields two filters, and a null filterList yields an empty list.
     */
    override fun createInstanceList(
        config: NavidAdConfig.AdAdapterConfig
    ): List<AdapterFilter> {
        val list: MutableList<AdapterFilter> = ArrayList()
        val filterStringList = config.filterList ?: emptyList()

        for (filterName in filterStringList) {
            val adapterIdString =
                AdapterFilters.getFromString(filterName)

            // Entries whose isBeConfigurable flag is false are skipped even when the config names
            // them.
            if (!adapterIdString.isBeConfigurable) continue

            try {
                val filterInstance = createNewInstance(
                    adapterIdString,
                    config.customAgeSettings
                )
                list.add(filterInstance)
            } catch (e: Exception) {
                logger().error(e.localizedMessage ?: "", e)
            }
        }

        return list
    }


    /**
     * Maps a single AdapterFilters value to a new filter; customAgeSettings is passed on only for
     * CUSTOM_AGE_FILTER and is ignored by every other branch.
     */
    override fun createNewInstance(
        adapterFilters: AdapterFilters,
        customAgeSettings: Map<String, Map<String, String>>,
    ): AdapterFilter {
        // The when has no else branch, so adding a value to AdapterFilters needs a matching branch
        // here before the code compiles. The IBA, connection and opt-out filters and all four age
        // filters are wrapped in PerformanceTrackerFilter; the cap, storage, user-data, SDK-state,
        // HB-data and test-SDK filters are returned unwrapped.
        return when (adapterFilters) {
            AdapterFilters.IBA_FILTER -> PerformanceTrackerFilter(
                IbaAdapterFilter(
                    appServices
                ), performanceTracker
            )

            AdapterFilters.HAS_CAP -> CapAdapterFilter()

            AdapterFilters.CONNECTION_FILTER -> PerformanceTrackerFilter(
                ConnectionFilter(
                    connectivityObserver
                ), performanceTracker
            )

            AdapterFilters.STORAGE_FILTER -> StorageFilter()

            AdapterFilters.OPTOUT_FILTER -> PerformanceTrackerFilter(
                OptOutFilter(
                    appServices
                ), performanceTracker
            )

            AdapterFilters.USERDATA_FILTER -> UserDataFilter(
                appServices
            )

            AdapterFilters.SDK_STATE_FILTER -> SdkStateFilter()

            AdapterFilters.OVER_AGE_FILTER -> PerformanceTrackerFilter(
                OverAgeFilter(
                    appServices
                ), performanceTracker
            )

            AdapterFilters.UNDER_AGE_FILTER -> PerformanceTrackerFilter(
                UnderAgeFilter(
                    appServices
                ), performanceTracker
            )

            AdapterFilters.UNKNOWN_OR_UNDER_AGE_FILTER -> PerformanceTrackerFilter(
                UnknownOrUnderAgeFilter(
                    appServices
                ), performanceTracker
            )

            AdapterFilters.CUSTOM_AGE_FILTER -> PerformanceTrackerFilter(
                CustomAgeFilter(
                    appServices,
                    customAgeSettings
                ), performanceTracker
            )

            AdapterFilters.HB_DATA_FILTER -> HbDataFilter(null)

            AdapterFilters.TEST_SDK_FILTER -> TestSdkFilter()
        }
    }
}
