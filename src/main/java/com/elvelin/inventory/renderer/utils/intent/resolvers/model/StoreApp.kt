package com.elvelin.inventory.renderer.utils.intent.resolvers.model

import android.net.Uri

/**
 * The app stores that [Schemes] names: each store's intent scheme, web domains, and the page of
 * an app as a format pattern that takes its query (such as "id=<package>").
 */
enum class StoreApp(val scheme: Schemes, val domains: List<String>, val query: String) {
    GOOGLE_PLAY(Schemes.GOOGLE_PLAY, listOf("play.google.com", "market.android.com"), "market://details?%s"),
    AMAZON(Schemes.AMAZON, listOf("www.amazon.com", "amazon.com"), "amzn://apps/android?%s"),
    HUAWEI(Schemes.HUAWEI, listOf("appgallery.huawei.com", "appgallery.cloud.huawei.com"), "appmarket://details?%s");

    companion object {
        fun getStoreAppForIntentScheme(scheme: String?): StoreApp? =
            entries.firstOrNull { it.scheme.isEqualTo(scheme) }

        fun getStoreAppForIntentDomain(uri: Uri?): StoreApp? {
            val host = uri?.host?.lowercase() ?: return null
            return entries.firstOrNull { host in it.domains }
        }
    }
}
