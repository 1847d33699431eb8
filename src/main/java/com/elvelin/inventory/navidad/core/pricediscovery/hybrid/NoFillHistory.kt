package com.elvelin.inventory.navidad.core.pricediscovery.hybrid

import java.math.BigDecimal

/**
 * The prices tried since the last fill, and how many times a selection may step down past them.
 * Prices are compared by value, whatever their scale (2.0 and 2.00 are the same price).
 */
class NoFillHistory(private val searchDepth: Int) {
    private val tried = mutableListOf<BigDecimal>()

    fun getSearchDepth(): Int = searchDepth

    operator fun contains(price: BigDecimal): Boolean = tried.any { it.compareTo(price) == 0 }

    fun record(price: BigDecimal) {
        if (price !in this) tried += price
    }
}
