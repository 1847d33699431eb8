package com.elvelin.inventory.navidad.core.adapters

import com.elvelin.inventory.api.a11.A11BannerAdSize

/** What an adapter was created for. */
sealed class AdapterCreationContext {
    /** A banner, with the size the app asked for. */
    data class Banner(val adSize: A11BannerAdSize?) : AdapterCreationContext()
}
