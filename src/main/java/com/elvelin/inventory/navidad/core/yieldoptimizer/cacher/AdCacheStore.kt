package com.elvelin.inventory.navidad.core.yieldoptimizer.cacher

import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.events.types.AdInfo
import com.elvelin.inventory.navidad.core.pricediscovery.AdCall
import com.elvelin.inventory.navidad.core.pricediscovery.PriceDiscoveryContext
import com.elvelin.inventory.navidad.core.pricediscovery.toLogString
import java.math.BigDecimal

/**
 * Store for the ad-call cache state machine.
 *
 * Owns three collections:
 *
 *  - **Pending** — entries being loaded: `adCall` + `requestedPrice` +
 *    `adapter`. Moved to cached by `cacheAd`, dropped by `release`.
 *  - **Cached** — filled entries: `adCall` + `requestedPrice` +
 *    `fillPrice` + `adInfo`.
 *  - **Shown** — entries moved out of cached by `markShown`.
 *
 * `acquire` refuses an `id` that is not in the pool or already lives in one
 * of the three collections.
 */
class AdCacheStore(private var pool: List<AdCall>) {

    /**
     * An id lives in at most one of these three lists. acquire refuses duplicates, and transitions
     * move entries between lists rather than copying them.
     */
    private val pending = mutableListOf<ActiveAdCall>()
    private val cached = mutableListOf<CachedAd>()
    private val shown = mutableListOf<CachedAd>()
    /**
     * Outlives the cached entry: cacheRemove, markShown and shownRemove never clear it. A later
     * cacheAd for the same id overwrites the stored price.
     */
    private val filledRequestedPrices = mutableMapOf<String, BigDecimal>()

    /**
     * Existing pending, cached and shown entries stay even if their ids leave the new pool. Only
     * acquire checks pool membership.
     */
    fun updatePool(newPool: List<AdCall>) {
        pool = newPool
    }

    val pendingSize: Int get() = pending.size

    val cachedSize: Int get() = cached.size

    val isCacheEmpty: Boolean get() = cached.isEmpty()

    fun isPending(adCallId: String): Boolean = pending.any { it.adCall.id == adCallId }

    /**
     * `true` if [adapter] is currently pending, matched by **identity**
     * (`===`), not by value equality.
     */
    fun isPendingByIdentity(adapter: AdAdapter): Boolean = pending.any { it.adapter === adapter }

    fun isCached(adCallId: String): Boolean = cached.any { it.adCall.id == adCallId }

    fun isShown(adCallId: String): Boolean = shown.any { it.adCall.id == adCallId }

    fun getCachedSnapshot(): List<CachedAd> = cached.toList()

    fun cachedSummary(): String = cached.joinToString(prefix = "[", postfix = "]") {
        // Prefer the network name from the adapter's adInfo; fall back to the
        // adapter's own network name.
        val net = it.adapter.adInfo.adNetworkName ?: it.adapter.adNetworkName
        "(id=${it.adCall.id}, fillPrice=${toLogString(it.fillPrice)}, effectivePrice=${toLogString(it.effectivePrice())}, network=$net)"
    }

    /**
     * POOL → pending transition. Throws if [call]'s id is not in the current
     * pool, or is already pending, cached or shown.
     */
    fun acquire(call: ActiveAdCall) {
        if (pool.none { it.id == call.adCall.id }) {
            // error throws IllegalStateException, the same type as the checks below.
            error("Cannot acquire ${call.adCall.id}: not in pool")
        }
        if (isPending(call.adCall.id)) throw IllegalStateException("Cannot acquire ${call.adCall.id}: already pending")
        if (isCached(call.adCall.id)) throw IllegalStateException("Cannot acquire ${call.adCall.id}: already cached")
        if (isShown(call.adCall.id)) throw IllegalStateException("Cannot acquire ${call.adCall.id}: already shown")
        pending.add(call)
    }

    /** Removes a pending entry. No-op (returns null) when [adCallId] not pending. */
    fun release(adCallId: String): ActiveAdCall? {
        val idx = pending.indexOfFirst { it.adCall.id == adCallId }
        if (idx < 0) return null
        // removeAt drops only the first match; acquire keeps ids unique within pending.
        return pending.removeAt(idx)
    }

    /**
     * Pending → cached. Carries [ActiveAdCall.requestedPrice] over from the
     * pending entry and remembers it for [requestedPriceForFilled]. Returns
     * null when [adCallId] is not pending.
     */
    fun cacheAd(
        adCallId: String,
        adInfo: AdInfo,
        fillPrice: BigDecimal?,
        cachedAtMillis: Long,
    ): CachedAd? {
        val idx = pending.indexOfFirst { it.adCall.id == adCallId }
        if (idx < 0) return null
        val activeAd = pending.removeAt(idx)
        return CachedAd(
            adCall = activeAd.adCall,
            requestedPrice = activeAd.requestedPrice,
            fillPrice = fillPrice,
            adInfo = adInfo,
            adapter = activeAd.adapter,
            cachedAtMillis = cachedAtMillis,
        ).also {
            cached.add(it)
            filledRequestedPrices[adCallId] = activeAd.requestedPrice
        }
    }

    fun requestedPriceForFilled(adCallId: String):
            BigDecimal? = filledRequestedPrices[adCallId]

    /** Drops a cached entry without moving it to shown. */
    fun cacheRemove(adCallId: String): CachedAd? {
        val idx = cached.indexOfFirst { it.adCall.id == adCallId }
        if (idx < 0) return null
        // Once removed here, the id can be acquired again if it is still in the pool.
        return cached.removeAt(idx)
    }

    /** Cached → shown. */
    fun markShown(adCallId: String): CachedAd? {
        val idx = cached.indexOfFirst { it.adCall.id == adCallId }
        if (idx < 0) return null
        // A shown id blocks acquire until shownRemove drops it.
        return cached.removeAt(idx).also { shown.add(it) }
    }

    /** Drops a shown entry. */
    fun shownRemove(adCallId: String): CachedAd? {
        val idx = shown.indexOfFirst { it.adCall.id == adCallId }
        if (idx < 0) return null
        return shown.removeAt(idx)
    }

    /**
     * Builds the [PriceDiscoveryContext]: the pool minus every id that is
     * pending, cached or shown; all ad calls in those three collections; and
     * the `effectivePrice` of each cached ad.
     */
    fun toPriceDiscoveryContext(): PriceDiscoveryContext {
        // Ids in any of the three lists are excluded from the pool handed to price discovery.
        val seen = pending.map { it.adCall.id }.toSet() +
                cached.map { it.adCall.id }.toSet() +
                shown.map { it.adCall.id }.toSet()
        val effectivePool = pool.filter { it.id !in seen }
        // Ordered pending, then cached, then shown. Entries whose ids have left the pool are still
        // included.
        val allSentToSdk = pending.map { it.adCall } +
                cached.map { it.adCall } +
                shown.map { it.adCall }
        return PriceDiscoveryContext(
            pool = effectivePool,
            active = allSentToSdk,
            cachedPrices = cached.map { it.effectivePrice() },
        )
    }

    /** Copy of the pending entries. */
    fun pendingSnapshot(): List<ActiveAdCall> = pending.toList()

}
