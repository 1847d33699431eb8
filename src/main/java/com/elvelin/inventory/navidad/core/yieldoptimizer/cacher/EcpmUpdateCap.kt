package com.elvelin.inventory.navidad.core.yieldoptimizer.cacher

import com.elvelin.inventory.navidad.core.pricediscovery.toLogString
import com.elvelin.inventory.navidad.core.yieldoptimizer.YoLog
import java.math.BigDecimal

/**
 * Caps eCPM values so they never exceed the configured ceiling.
 *
 * A configured cap below [MIN] is coerced up to it.
 */
internal object EcpmUpdateCap {

    private const val LOG_COMPONENT = "EcpmUpdateCap"

    /** Lowest accepted cap. */
    val MIN: BigDecimal = BigDecimal("1000")

    /**
     * Resolves the configured cap: `null` stays `null` (uncapped), and anything
     * below [MIN] is coerced up to it (with a log).
     */
    fun resolve(configured: BigDecimal?): BigDecimal? = when {
        configured == null -> null
        // A configured 500 resolves to 1000. Exactly 1000 passes through without a log.
        configured < MIN -> {
            YoLog.e(LOG_COMPONENT, "ecpmUpdateCap ${configured.toLogString()} is below the minimum ${MIN.toLogString()}, using the minimum")
            MIN
        }
        else -> configured
    }

    /**
     * Returns [price] limited to [cap], logging when the cap applies; [what] names the
     * value in the log. A `null` [cap] means uncapped.
     */
    fun cap(price: BigDecimal, cap: BigDecimal?, adCallId: String, what: String): BigDecimal {
        // compareTo ignores scale, so 1000.00 with a cap of 1000 is returned unchanged. A price of
        // 1200 with a cap of 1000 returns 1000.
        if (cap == null || price <= cap) return price
        YoLog.e(LOG_COMPONENT, "$adCallId: $what ${price.toLogString()} above ecpmUpdateCap ${cap.toLogString()}, capping it")
        return cap
    }

    /** Caps if present; nulls stay null. */
    fun capOrNull(price: BigDecimal?, cap: BigDecimal?, adCallId: String, what: String): BigDecimal? =
        price?.let { cap(it, cap, adCallId, what) }
}
