package com.elvelin.inventory.navidad.ads.banners

import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext

/** A banner ad's adapter, with what it was created for. */
interface BannerAdAdapter : AdAdapter {
    val creationContext: AdapterCreationContext
}
