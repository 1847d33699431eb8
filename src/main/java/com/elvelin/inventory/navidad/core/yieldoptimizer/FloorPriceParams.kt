package com.elvelin.inventory.navidad.core.yieldoptimizer

import java.math.BigDecimal

/**
 * Extracts the floor price param from the A11-namespaced custom parameters block.
 */
@Suppress("MagicNumber", "UNCHECKED_CAST")
internal fun Map<String, *>?.getFloorPrice() =
        (this?.get("elvelin") as? Map<String, *>)?.get("floor_price")?.toBigDecimalOrNull()

// Floating point values go through their string form so the decimal keeps the printed value.
private fun Any.toBigDecimalOrNull(): BigDecimal? =
        when (this) {
            is BigDecimal -> this
            is Int -> BigDecimal.valueOf(this.toLong())
            is Long -> BigDecimal.valueOf(this)
            is Float -> BigDecimal(this.toString())
            is Double -> BigDecimal(this.toString())
            is String -> runCatching { BigDecimal(this) }.getOrNull()
            else -> null
        }
