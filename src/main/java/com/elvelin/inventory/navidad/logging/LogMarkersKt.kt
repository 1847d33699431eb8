@file:JvmName("LogMarkersKt")

package com.elvelin.inventory.navidad.logging

import com.elvelin.felis.base.logger.Marker
import com.elvelin.inventory.api.core.AdTypes

/**
 * Any type without a branch here, including ones added to AdTypes later, logs under COMMON.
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
