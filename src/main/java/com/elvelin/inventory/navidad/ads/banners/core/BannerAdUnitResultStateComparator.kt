/*
 * Orders banner ad results so EXPIRED ones go last and, when two results differ in offline-ness,
 * the kind that suits current connectivity comes first. With the network up, online ads come
 * first; without it, offline ads come first. A result of the other kind still comes first while it
 * is DISPLAYED or ENDING. All other ties are handed to the parent comparator.
 */
package com.elvelin.inventory.navidad.ads.banners.core

import com.elvelin.felis.core.networking.connectivity.ConnectivityObserver
import com.elvelin.inventory.navidad.core.storage.AdUnitResult
import com.elvelin.inventory.navidad.core.storage.AdUnitResultStates
import com.elvelin.inventory.navidad.core.storage.comparators.AdUnitResultStateComparator

class BannerAdUnitResultStateComparator constructor(
    private val connectivityObserver: ConnectivityObserver,
) : AdUnitResultStateComparator() {

    /**
     * Compares first and second by their AdUnitResultState and whether their ads are offline ads
     */
    override fun compare(first: AdUnitResult, second: AdUnitResult): Int {
        // EXPIRED is only decisive when the states differ; two EXPIRED results fall through to the
        // offline-ness checks.
        when {
            first.state != second.state &&
                    first.state == AdUnitResultStates.EXPIRED -> {
                // first should be placed last
                return 1
            }

            first.state != second.state &&
                    second.state == AdUnitResultStates.EXPIRED -> {
                // second should be placed last
                return -1
            }

            // Same offline-ness means connectivity cannot separate them, so only the parent's
            // state ordering applies.
            first.adAdapter.isOfflineAd == second.adAdapter.isOfflineAd -> {
                // Use parent comparison (AdUnitResultStateComparator) logic.
                return super.compare(first, second)
            }

            // Example: network up, first offline in DISPLAYED, second online: returns -1, so first
            // stays ahead; if first were in any other non-expired state it returns 1 and goes
            // behind.
            connectivityObserver.isNetworkAvailable &&
                    first.adAdapter.isOfflineAd -> {
                return compareDisplayedOrEnding(first.state, true)
            }

            connectivityObserver.isNetworkAvailable &&
                    second.adAdapter.isOfflineAd -> {
                return compareDisplayedOrEnding(second.state, false)
            }

            !connectivityObserver.isNetworkAvailable &&
                    !first.adAdapter.isOfflineAd -> {
                return compareDisplayedOrEnding(first.state, true)
            }

            !connectivityObserver.isNetworkAvailable &&
                    !second.adAdapter.isOfflineAd -> {
                return compareDisplayedOrEnding(second.state, false)
            }
        }
        // else use (AdUnitResultStateComparator) ordering.
        return super.compare(first, second)
    }

    private fun compareDisplayedOrEnding(
        adUnitResultState: AdUnitResultStates,
        firstElement: Boolean
    ): Int {
        // DISPLAYED or ENDING marks an ad as currently shown, which keeps it ahead even when it is
        // the wrong kind for the connectivity.
        val isDisplayedOrEnding = listOf(
            AdUnitResultStates.DISPLAYED,
            AdUnitResultStates.ENDING
        ).contains(adUnitResultState)

        return if (firstElement) {
            if (isDisplayedOrEnding) {
                -1 // place before
            } else
                1 // place after
        } else {
            if (isDisplayedOrEnding)
                1 // place before
            else
                -1 // place after
        }
    }

}
