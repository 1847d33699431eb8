package com.elvelin.inventory.navidad.core.storage

import com.elvelin.inventory.navidad.core.adapters.AdAdapter

/** One ad an ad unit holds, its state, and the rank the selection gave it. */
data class AdUnitResult(val adAdapter: AdAdapter, val state: AdUnitResultStates, val rank: Int? = null)

/** A result's state; results with a higher priority are kept in front. */
enum class AdUnitResultStates(val priority: Int) {
    DISPLAYED(4),
    ENDING(3),
    READY(2),
    EXPIRED(0),
}
