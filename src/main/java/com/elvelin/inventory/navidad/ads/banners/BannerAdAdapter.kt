/*
 * Reads the width in dp requested in the banner's creation context: adaptive sizes return their
 * widthDp, and a standard size or a non-banner context returns null.
 */
package com.elvelin.inventory.navidad.ads.banners

import com.elvelin.inventory.api.a11.A11BannerAdSize
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext

internal val BannerAdAdapter.requestedWidthDp: Int?
    get() =
        when (val size = (creationContext as? AdapterCreationContext.Banner)?.adSize) {
            is A11BannerAdSize.AnchoredAdaptive -> size.widthDp
            is A11BannerAdSize.InlineAdaptive -> size.widthDp
            A11BannerAdSize.Standard, null -> null
        }
