/*
 * Exercises the ad-caching layer through plain assertions: configuration checks, the lifecycle of
 * calls in the cache store, the callback handler that delivers load results, and the comparators
 * that order results and adapters. The store test runs one sequence of steps on a single
 * AdCacheStore, so each assertion depends on the state the earlier steps left. In that sequence, a
 * is acquired, cached and shown, b is acquired and later released, and c is never touched. The
 * callback test drives a StandardTestDispatcher by hand, so nothing is delivered until
 * advanceUntilIdle runs the queued work and moves virtual time.
 */
package com.elvelin.inventory.navidad.core

import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.events.types.AdInfo
import com.elvelin.inventory.navidad.core.pricediscovery.AdCall
import com.elvelin.inventory.navidad.core.pricediscovery.AdCallType
import com.elvelin.inventory.navidad.core.storage.AdUnitResult
import com.elvelin.inventory.navidad.core.storage.AdUnitResultStates
import com.elvelin.inventory.navidad.core.storage.comparators.AdUnitResultStateComparator
import com.elvelin.inventory.navidad.core.storage.comparators.BestAdAdapterScoreComparator
import com.elvelin.inventory.navidad.core.storage.comparators.BestAdUnitResultScoreComparator
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.A11AdLoadError
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.ActiveAdCall
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.AdCacheStore
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.AdLoadCallback
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.CacherConfiguration
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.CallbackHandler
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.NoFillConfig
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.PriceDiscoveryUpdateOn
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceUntilIdle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.math.BigDecimal
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

@RunWith(RobolectricTestRunner::class)
class CacheAndOrderingTest {

    /**
     * Only a has a maxAge, and the expiry checks below add its 10 seconds, or 10,000 ms, to the
     * cache time.
     */
    private val a = AdCall("a", AdCallType.Fixed(BigDecimal("1.00")), maxAge = 10.seconds)
    private val b = AdCall("b", AdCallType.Dynamic)
    private val c = AdCall("c", AdCallType.Fixed(BigDecimal("2.00")))

    @Test
    fun configurationIsCheckedAndNormalised() {
        // With two calls, a requested capacity of 5 comes back as 2, the number of calls, and the
        // requested cap of 500 comes back as 1000.
        val config = CacherConfiguration(listOf(a, b), adCacheCapacity = 5, ecpmUpdateCap = BigDecimal("500"))
        assertEquals(2, config.adCacheCapacity)
        assertEquals(BigDecimal("1000"), config.ecpmUpdateCap)
        // Without an explicit cap the configuration keeps none.
        assertNull(CacherConfiguration(listOf(a)).ecpmUpdateCap)
        // Each of these inputs is rejected at construction: no calls, zero concurrent calls, a
        // call whose maxAge is zero, a negative floor threshold, and a no-fill epsilon of zero.
        assertThrows(IllegalArgumentException::class.java) { CacherConfiguration(emptyList()) }
        assertThrows(IllegalArgumentException::class.java) { CacherConfiguration(listOf(a), maxConcurrentAdCalls = 0) }
        assertThrows(IllegalArgumentException::class.java) { CacherConfiguration(listOf(AdCall("z", AdCallType.Dynamic, Duration.ZERO))) }
        assertThrows(IllegalArgumentException::class.java) { CacherConfiguration(listOf(a), minSettingFloorPriceThreshold = BigDecimal("-1")) }
        assertThrows(IllegalArgumentException::class.java) { NoFillConfig(sleepAfterNoFillsEpsilon = 0) }
        // The backend lookup matches "LOAD" exactly, while lowercase "load" does not match and
        // yields BOTH instead.
        assertEquals(PriceDiscoveryUpdateOn.LOAD, PriceDiscoveryUpdateOn.fromBackendValue("LOAD"))
        assertEquals(PriceDiscoveryUpdateOn.BOTH, PriceDiscoveryUpdateOn.fromBackendValue("load"))
        // LOAD reports no update on ad revenue.
        assertFalse(PriceDiscoveryUpdateOn.LOAD.updatesOnAdRevenue)
    }

    @Test
    fun callsMoveThroughPendingCachedAndShown() {
        // One store tracks all three calls, and every assertion below depends on the state the
        // previous steps left.
        val store = AdCacheStore(listOf(a, b, c))
        val adapter = TestAdapter(adNetworkName = "NetA")
        store.acquire(ActiveAdCall(a, BigDecimal("1.00"), adapter))
        store.acquire(ActiveAdCall(b, BigDecimal("3.00"), TestAdapter()))
        // Acquiring a call that is already pending throws IllegalStateException, and so does
        // acquiring a call the store was not built with.
        assertThrows(IllegalStateException::class.java) { store.acquire(ActiveAdCall(a, BigDecimal.ONE, adapter)) }
        assertThrows(IllegalStateException::class.java) { store.acquire(ActiveAdCall(AdCall("x", AdCallType.Dynamic), BigDecimal.ONE, adapter)) }
        // The pending lookup is by reference. TestAdapter is a data class, so the second adapter
        // equals the first and is still not found.
        assertTrue(store.isPendingByIdentity(adapter))
        assertFalse(store.isPendingByIdentity(TestAdapter(adNetworkName = "NetA")))

        // This caches a at 1,000 ms with a fill price of zero, and its effective price then
        // reports the 1.00 it was acquired at.
        val cached = store.cacheAd("a", AdInfo("imp-1"), BigDecimal.ZERO, cachedAtMillis = 1_000)!!
        assertEquals(BigDecimal("1.00"), cached.effectivePrice())
        // Expiry is cache time plus maxAge, 1,000 + 10,000 = 11,000 ms. The ad counts as expired
        // only after that instant, so at 11,000 it is still valid and at 11,001 it is not.
        assertFalse(cached.isExpired(11_000))
        assertTrue(cached.isExpired(11_001))
        // A second cacheAd for an id that is already cached returns null.
        assertNull(store.cacheAd("a", AdInfo("imp-2"), null, 0))
        // The summary prints prices without trailing zeros and names the adapter's network.
        assertEquals("[(id=a, fillPrice=0, effectivePrice=1, network=NetA)]", store.cachedSummary())

        // With a cached and b pending, only c is left in the pool, and the price cached for a is
        // the highest.
        val context = store.toPriceDiscoveryContext()
        assertEquals(listOf(c), context.getPoolAdCalls())
        assertTrue(context.anyActiveCalls())
        assertEquals(BigDecimal("1.00"), context.getHighestCachedPrice())

        // Showing a moves it out of the cached set, and a shown call still cannot be acquired.
        store.markShown("a")
        assertTrue(store.isShown("a") && !store.isCached("a"))
        assertThrows(IllegalStateException::class.java) { store.acquire(ActiveAdCall(a, BigDecimal.ONE, adapter)) }
        // After the shown entry is removed, the requested price for a is still reported.
        store.shownRemove("a")
        assertEquals(BigDecimal("1.00"), store.requestedPriceForFilled("a"))
        // Releasing b hands back its active call once, and a second release finds nothing.
        assertEquals(b, store.release("b")!!.adCall)
        assertNull(store.release("b"))
        // Once everything is settled, all three calls are back in the pool in their original
        // order.
        assertEquals(listOf(a, b, c), store.toPriceDiscoveryContext().getPoolAdCalls())
    }

    @Test
    fun callbackHandlerDeliversOnceOnItsDispatcher() {
        // Delivery is queued on this dispatcher, so callbacks run only when the test scope is
        // advanced.
        val dispatcher = StandardTestDispatcher()
        val scope = TestScope(dispatcher)
        val delivered = mutableListOf<String>()
        val callback = object : AdLoadCallback {
            override fun onAdLoaded(adInfo: AdInfo, adapter: AdAdapter) {
                delivered += "loaded ${adInfo.impressionId}"
            }

            override fun onAdLoadFailed(error: A11AdLoadError) {
                delivered += "failed ${error.message}"
            }
        }
        val handler = CallbackHandler(scope, dispatcher, Channel(), "call-a")
        // Within one start, a load is followed by a failure. Nothing runs before advanceUntilIdle,
        // and then only the first result is delivered while the late failure is dropped.
        handler.start(callback, 100.milliseconds)
        handler.dispatchLoaded(AdInfo("imp-1"), TestAdapter())
        handler.dispatchFailed(A11AdLoadError("late"))
        assertTrue(delivered.isEmpty())
        scope.advanceUntilIdle()
        assertEquals(listOf("loaded imp-1"), delivered)
        // A delivered result ends the pending state.
        assertFalse(handler.isPending())

        // With no timeout, a failure is delivered just as a load would be.
        handler.start(callback, null)
        handler.dispatchFailed(A11AdLoadError("no fill"))
        // After cancel, a later load for that start is never delivered.
        handler.start(callback, null)
        handler.cancel()
        handler.dispatchLoaded(AdInfo("imp-2"), TestAdapter())
        scope.advanceUntilIdle()
        assertEquals(listOf("loaded imp-1", "failed no fill"), delivered)
        // The handler is started with a 100 ms timeout and given no result. Advancing virtual time
        // past 100 ms delivers a failure whose message is Notification timeout.
        handler.start(callback, 100.milliseconds)
        scope.advanceUntilIdle()
        assertEquals("failed Notification timeout", delivered.last())
        assertFalse(handler.isPending())
    }

    @Test
    fun resultsAndAdaptersAreOrderedByStateRankAndScore() {
        val low = TestAdapter(score = 1.0)
        val high = TestAdapter(score = 5.0)
        // States are compared first, and the score comparator only breaks ties within one state.
        val byState = AdUnitResultStateComparator().apply { setDeeperComparator(BestAdUnitResultScoreComparator) }
        val results = listOf(
            AdUnitResult(low, AdUnitResultStates.READY),
            AdUnitResult(high, AdUnitResultStates.EXPIRED),
            AdUnitResult(high, AdUnitResultStates.READY),
            AdUnitResult(low, AdUnitResultStates.DISPLAYED),
            AdUnitResult(low, AdUnitResultStates.READY, rank = 9),
        ).sortedWith(byState)
        // The expected order by state is DISPLAYED, then the three READY results, then EXPIRED.
        assertEquals(listOf(AdUnitResultStates.DISPLAYED, AdUnitResultStates.READY, AdUnitResultStates.READY,
            AdUnitResultStates.READY, AdUnitResultStates.EXPIRED), results.map { it.state })
        // Within READY, the result with rank 9 comes before the two unranked ones.
        assertEquals(listOf(9, null, null), results.subList(1, 4).map { it.rank })
        // Between the unranked READY results, the adapter scoring 5.0 comes before the one scoring
        // 1.0.
        assertEquals(high, results[2].adAdapter)

        val offlineLow = TestAdapter(score = 1.0, isOfflineAd = true)
        val offlineHigh = TestAdapter(score = 3.0, isOfflineAd = true)
        // With ignoreOffline set, both offline adapters sort ahead of the online one scoring 5.0.
        // Among themselves they go by score, 3.0 before 1.0.
        val comparator = BestAdAdapterScoreComparator<AdAdapter>(ignoreOffline = true)
        assertEquals(listOf(offlineHigh, offlineLow, high), listOf(high, offlineLow, offlineHigh).sortedWith(comparator))
        // Swapping the arguments negates the result, as sortedWith expects of a comparator.
        assertEquals(-comparator.compare(offlineLow, offlineHigh), comparator.compare(offlineHigh, offlineLow))
        // The default comparator orders only by score, 5.0, 3.0, 1.0, whatever the offline flag
        // says.
        assertEquals(listOf(high, offlineHigh, low), listOf(low, offlineHigh, high).sortedWith(BestAdAdapterScoreComparator()))
    }
}
