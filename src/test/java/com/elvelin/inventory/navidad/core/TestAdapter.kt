package com.elvelin.inventory.navidad.core

import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.sirius.api.AdInfo

/** An ad adapter as the tests need one: a network name, a score and whether it is offline. */
data class TestAdapter(
    override val score: Double? = null,
    override val isOfflineAd: Boolean = false,
    override val adNetworkName: String? = "net",
    override val adInfo: AdInfo = AdInfo(adNetworkName),
) : AdAdapter
