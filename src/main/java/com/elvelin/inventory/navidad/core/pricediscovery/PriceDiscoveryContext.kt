package com.elvelin.inventory.navidad.core.pricediscovery

import java.math.BigDecimal

/**
 * Context handed to a [PriceDiscoveryStrategy] (PDS): the calls it may pick from,
 * the calls that are currently active, and the prices cached so far.
 *
 * @param pool The discover set: the list of all calls the optimizer may use.
 *
 * @param active The calls that are currently active.
 *
 * @param cachedPrices The prices currently held in the ad cache.
 */
class PriceDiscoveryContext(
    private val pool: List<AdCall>,
    private val active: List<AdCall>,
    private val cachedPrices: List<BigDecimal> = listOf()
) {
    /**
     * True if there is at least one active call in this context.
     */
    fun anyActiveCalls(): Boolean {
        // Rule 5 in CallSelector runs only when this returns false.
        return this.active.isNotEmpty()
    }

    /**
     * Looks up a call in the pool by its id, or `null` if there is none.
     */
    fun getAdCallByIdFromPool(id: String): AdCall? {
        // With duplicate ids, the first match in pool order wins.
        return pool.firstOrNull { it.id == id }
    }

    /**
     * True if no cached prices are known.
     */
    fun isAdCacheEmpty(): Boolean {
        return this.cachedPrices.isEmpty()
    }

    /**
     * The highest cached price, or `null` if the cache is empty.
     */
    fun getHighestCachedPrice(): BigDecimal? {
        // compareTo compares by value regardless of scale, so 2.0 and 2.00 count as equal prices.
        return this.cachedPrices.maxWithOrNull { a, b -> a.compareTo(b) }
    }

    /**
     * A random call from the pool, or `null` if the pool is empty.
     */
    fun getRandomAdCall(): AdCall? {
        // A new random pick on every call, so two calls may return different entries.
        return pool.randomOrNull()
    }

    /**
     * A random [AdCallType.Dynamic] call from the pool, or `null` if there is none.
     */
    fun getRandomDynamicCall(): AdCall? {
        // The filtered list is rebuilt on every call; an empty result gives null.
        return pool
            .filter {
                it.callType is AdCallType.Dynamic
            }
            .randomOrNull()
    }

    /**
     * A random [AdCallType.AdMobPro] call from the pool, or `null` if there is none.
     */
    fun getRandomAdMobProCall(): AdCall? {
        return pool
            .filter { it.callType is AdCallType.AdMobPro }
            .randomOrNull()
    }

    /**
     * Access to the pool calls in the context object.
     *
     * @return The list of [AdCall]'s comprising the [PriceDiscoveryContext] object.
     */
    fun getPoolAdCalls(): List<AdCall> {
        // Returns the pool list itself, as passed to the constructor.
        return this.pool
    }

    /**
     * Creates a new context with the given pool and active calls,
     * keeping this context's [cachedPrices] unless others are given.
     */
    fun virtualize(pool: List<AdCall>, active: List<AdCall>, cachedPrices: List<BigDecimal> = this.cachedPrices): PriceDiscoveryContext =
        PriceDiscoveryContext(pool = pool, active = active, cachedPrices = cachedPrices)

    /**
     * Logs call ids only, never whole AdCall objects.
     */
    override fun toString(): String {
        val poolIDs = this.pool.map { it.id }
        val activeIDs = this.active.map { it.id }
        val cachedPrices = this.cachedPrices.toLogString()

        return "PriceDiscoveryContext(poolIDs=$poolIDs, activeIDs=$activeIDs, cachedPrices=${cachedPrices})"
    }

}
