package com.elvelin.inventory.navidad.core.selection

import com.elvelin.inventory.navidad.core.yieldoptimizer.BestLoadedAdObserver

/** Runs an ad unit's selection and reports the best ad loaded so far. */
interface AdSelectorController {
    fun setBestLoadedAdObserver(observer: BestLoadedAdObserver?)
}
