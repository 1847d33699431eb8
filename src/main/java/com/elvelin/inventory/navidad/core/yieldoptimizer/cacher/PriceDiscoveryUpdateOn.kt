package com.elvelin.inventory.navidad.core.yieldoptimizer.cacher

/**
 * Which callbacks trigger a price discovery update:
 * - [LOAD] — load callbacks only.
 * - [AD_REVENUE_CALLBACK] — ad revenue callbacks only.
 * - [BOTH] — both kinds; also the fallback when a backend value is unknown.
 */
internal enum class PriceDiscoveryUpdateOn(val backendValue: String) {
    LOAD("LOAD"),
    AD_REVENUE_CALLBACK("AD_REVENUE_CALLBACK"),
    /**
     * BOTH turns on both flags, because each flag excludes only the opposite single kind.
     */
    BOTH("BOTH");

    /** Whether load callbacks trigger an update. */
    val updatesOnLoad: Boolean get() = this != AD_REVENUE_CALLBACK

    /** Whether ad revenue callbacks trigger an update. */
    val updatesOnAdRevenue: Boolean get() = this != LOAD

    /**
     * Matching is exact and case-sensitive, so null or "load" falls back to BOTH.
     */
    companion object {
        /** Maps the backend value; anything unknown falls back to [BOTH]. */
        fun fromBackendValue(value: String?): PriceDiscoveryUpdateOn =
            entries.firstOrNull { it.backendValue == value } ?: BOTH
    }
}
