/*
 * Maps ad types to logger markers so log lines can be tagged by ad category, falling back to
 * COMMON for null or unmapped types.
 */
package com.elvelin.inventory.navidad.logging

import com.elvelin.felis.base.logger.Marker
import com.elvelin.felis.base.logger.MarkerFactory
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.api.core.AdUnits

internal enum class LogMarkers(val marker: Marker) {
    COMMON(MarkerFactory.getMarker("COMMON")),
    BANNER(MarkerFactory.getMarker("BANNER")),
    REWARDED(MarkerFactory.getMarker("REWARDED")),
    NATIVE(MarkerFactory.getMarker("NATIVE")),
    MREC(MarkerFactory.getMarker("MREC")),
    INTERSTITIAL(MarkerFactory.getMarker("INTERSTITIAL")),
    SPLASH(MarkerFactory.getMarker("SPLASH")),
    /**
     * The marker name here has no underscore, unlike the entry name.
     */
    AUTO_NEWS(MarkerFactory.getMarker("AUTONEWS"));

    internal companion object {
        /**
         * Reads the marker from the unit's type through the extension below; a null unit or a null
         * type gives COMMON.
         */
        @Deprecated("Replace with adUnits.logMarker")
        fun getFor(adUnits: AdUnits?) = adUnits?.type?.logMarker ?: COMMON.marker
        @Deprecated("Replace with adType.logMarker")
        fun getFor(adType: AdTypes?) = adType?.logMarker ?: COMMON.marker
    }
}

/**
 * Each listed AdTypes value has its own marker; any other value is logged under COMMON.
 */
val AdTypes.logMarker: Marker
    get() = when (this) {
        AdTypes.BANNER -> LogMarkers.BANNER.marker
        AdTypes.NATIVE -> LogMarkers.NATIVE.marker
        AdTypes.MREC -> LogMarkers.MREC.marker
        AdTypes.REWARDED -> LogMarkers.REWARDED.marker
        AdTypes.INTERSTITIAL -> LogMarkers.INTERSTITIAL.marker
        AdTypes.SPLASH -> LogMarkers.SPLASH.marker
        else -> LogMarkers.COMMON.marker
    }
