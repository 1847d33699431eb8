package com.elvelin.inventory.navidad.core.yieldoptimizer.cacher

import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.events.types.AdInfo
import com.elvelin.inventory.navidad.core.pricediscovery.AdCall
import java.math.BigDecimal

/** An ad call sent to the SDK and still loading, with the price it was asked for. */
data class ActiveAdCall(val adCall: AdCall, val requestedPrice: BigDecimal, val adapter: AdAdapter)

/** The user's callback for one load. */
interface AdLoadCallback {
    fun onAdLoaded(adInfo: AdInfo, adapter: AdAdapter)

    fun onAdLoadFailed(error: A11AdLoadError)
}

data class A11AdLoadError(val message: String)

/** A message to the cacher's worker. */
interface CacherMessage
