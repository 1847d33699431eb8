package com.elvelin.inventory.navidad.core.yieldoptimizer.cacher

import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.events.types.AdInfo
import com.elvelin.inventory.navidad.core.pricediscovery.AdCall

import java.math.BigDecimal

/**
 * Entrada del cache de prefetchs.
 *
 * El precio efectivo de matching es:
 *
 *  - `fillPrice` si el SDK lo reporto,
 *  - `requestedPrice` como fallback.
 *
 * Esta distincion la respeta [effectivePrice].
 */
data class CachedAd(
    val adCall: AdCall,
    /** Precio con el que se pidio la oferta. */
    val requestedPrice: BigDecimal,
    /** Precio reportado por el SDK. `null` si no disponible. */
    val fillPrice: BigDecimal?,
    val adInfo: AdInfo,
    /** Instancia cacheable ganadora. */
    val adapter: AdAdapter,
    /** Instante del cacheo en ms, comparado contra `adCall.maxAge`. */
    val cachedAtMillis: Long,
) {
    /**
     * Precio efectivo para el matching. Un `fillPrice` <= 0 se trata como
     * "ausente" y cae al `requestedPrice`.
     */
    fun effectivePrice(): BigDecimal {
        // takeIf with signum() > 0 turns a zero or negative fillPrice into null, so fillPrice 0.00
        // with requestedPrice 1.50 gives 1.50.
        val effective = fillPrice?.takeIf { it.signum() > 0 }
        // requestedPrice is non-null, so a price is always returned.
        return effective ?: requestedPrice
    }

    /** Indica si la entrada supero su `adCall.maxAge`. */
    fun isExpired(nowMillis: Long): Boolean =
        nowMillis - cachedAtMillis > adCall.maxAge.inWholeMilliseconds
}
