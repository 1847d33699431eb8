package com.elvelin.inventory.navidad.core.adapters

import com.elvelin.sirius.api.AdInfo

/** A loaded (or loading) ad of one network, as the SDK ranks and reports it. */
interface AdAdapter {
    val adInfo: AdInfo
    val adNetworkName: String?

    /** Whether the ad can be shown without a network connection. */
    val isOfflineAd: Boolean
    val score: Double?
}
