/*
 * Has a single method, so a lambda can serve as the observer.
 */
package com.elvelin.inventory.navidad.core.yieldoptimizer

import com.elvelin.sirius.api.AdInfo

fun interface BestLoadedAdObserver {
    fun onBestLoadedAdChanged(info: AdInfo)
}
