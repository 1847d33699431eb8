/*
 * Checks how an asked price is turned into an ad call and an offered price, and how prices are
 * rounded, capped, parsed and randomised. Most cases go through pick, which builds a
 * PriceDiscoveryContext from a pool and an active list and asks the shared CallSelector. It then
 * reduces the answer to an id and a plain price string. The selector uses snap widths of 0.1 and
 * 0.25. The NoFillHistory passed in is updated by the picks, so repeated picks with one history
 * see the earlier results.
 */
package com.elvelin.inventory.navidad.core

import com.elvelin.inventory.navidad.core.pricediscovery.AdCall
import com.elvelin.inventory.navidad.core.pricediscovery.AdCallResult
import com.elvelin.inventory.navidad.core.pricediscovery.AdCallType
import com.elvelin.inventory.navidad.core.pricediscovery.PriceDiscoveryContext
import com.elvelin.inventory.navidad.core.pricediscovery.hybrid.CallSelector
import com.elvelin.inventory.navidad.core.pricediscovery.hybrid.NoFillHistory
import com.elvelin.inventory.navidad.core.pricediscovery.hybrid.SANITIZED_FILL_PRICE
import com.elvelin.inventory.navidad.core.pricediscovery.hybrid.sanitizeFillPrice
import com.elvelin.inventory.navidad.core.yieldoptimizer.Fuzzer
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.AdPriceRounding
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.EcpmUpdateCap
import com.elvelin.inventory.navidad.core.yieldoptimizer.getFloorPrice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.math.BigDecimal

@RunWith(RobolectricTestRunner::class)
class PriceDiscoveryTest {

    private fun fixed(id: String, floor: String) = AdCall(id, AdCallType.Fixed(BigDecimal(floor)))
    private val f1 = fixed("f1", "1.00")
    private val f2 = fixed("f2", "1.80")
    private val f3 = fixed("f3", "2.50")
    private val dynamic = AdCall("d1", AdCallType.Dynamic)
    /**
     * These are the selector widths used throughout, 0.1 and 0.25.
     */
    private val selector = CallSelector(snapPercent = 0.1, snapPercentWide = 0.25)

    /**
     * Returns null when the selector picks nothing. Otherwise it returns the call id with the
     * offered price as a plain string, so the scale shows, as in 1.80.
     */
    private fun pick(pool: List<AdCall>, price: String, active: List<AdCall> = emptyList(), history: NoFillHistory = NoFillHistory(0)) =
        selector.selectWithHistory(PriceDiscoveryContext(pool, active), BigDecimal(price), history)
            ?.let { (call, offered) -> call.id to offered.toPlainString() }

    @Test
    fun callsArePickedByTheFiveRulesInOrder() {
        val pool = listOf(f1, f2, f3, dynamic)
        // Measured from the asked price, 1.80 is 10% under 2.00 and 1.00 is about 23% under 1.30.
        // Both are picked as fixed calls even though the pool holds a dynamic call. 2.50 is about
        // 29% under 3.50, and there the dynamic call is offered at the asked 3.50.
        assertEquals("f2" to "1.80", pick(pool, "2.00"))
        assertEquals("f1" to "1.00", pick(pool, "1.30"))
        assertEquals("d1" to "3.50", pick(pool, "3.50"))
        // Without a dynamic call, 3.50 falls to the highest floor below it. 0.50, which is under
        // every floor, goes to the lowest floor, 1.00.
        assertEquals("f3" to "2.50", pick(listOf(f1, f2, f3), "3.50"))
        assertEquals("f1" to "1.00", pick(listOf(f1, f2, f3), "0.50"))
        // The same 0.50 request yields no pick once f3 is active.
        assertNull(pick(listOf(f1, f2, f3), "0.50", active = listOf(f3)))
        // select without a history gives the same answer for 2 as the history variant.
        assertEquals("f2" to "1.80", selector.select(PriceDiscoveryContext(pool, emptyList()), BigDecimal("2"))!!
            .let { (call, offered) -> call.id to offered.toPlainString() })
    }

    @Test
    fun triedFloorsAreSteppedPastWithinTheSearchDepth() {
        val pool = listOf(f1, f2, f3)
        // The next three picks share one history of depth 2.
        val history = NoFillHistory(2)
        // The first pick at 2.00 takes f2, the repeat steps down to f1, and afterwards 1.0 is in
        // the history.
        assertEquals("f2" to "1.80", pick(pool, "2.00", history = history))
        assertEquals("f1" to "1.00", pick(pool, "2.00", history = history))
        assertTrue(BigDecimal("1.0") in history)
        // No floor lies below f1, so a third pick stays on f1.
        assertEquals("f1" to "1.00", pick(pool, "2.00", history = history))
        // At depth 0 a recorded 1.8 is not stepped past, so f2 is still picked.
        val shallow = NoFillHistory(0).apply { record(BigDecimal("1.8")) }
        assertEquals("f2" to "1.80", pick(pool, "2.00", history = shallow))
        // A wide width smaller than the narrow one is raised to it, so 0.1 becomes 0.3. A wide
        // width of 2.0 is held at 1.0.
        assertEquals(0.3, CallSelector(0.3, 0.1).snapPercentWide, 0.0)
        assertEquals(1.0, CallSelector(-1.0, 2.0).snapPercentWide, 0.0)
    }

    @Test
    fun contextLookupsAndFillPriceSanitising() {
        // The pool is f1 and the dynamic call, f2 is active, and the cached prices are 2.0 and
        // 3.50.
        val context = PriceDiscoveryContext(listOf(f1, dynamic), listOf(f2), listOf(BigDecimal("2.0"), BigDecimal("3.50")))
        assertSame(f1, context.getAdCallByIdFromPool("f1"))
        assertTrue(context.anyActiveCalls())
        assertFalse(context.isAdCacheEmpty())
        assertEquals(BigDecimal("3.50"), context.getHighestCachedPrice())
        // The only dynamic call in the pool is the one returned. With no call of the AdMobPro
        // kind, that lookup gives null.
        assertSame(dynamic, context.getRandomDynamicCall())
        assertNull(context.getRandomAdMobProCall())
        // virtualize yields a context with the given pool and active lists, here f3 and none.
        assertTrue(context.virtualize(listOf(f3), emptyList()).let { !it.anyActiveCalls() && it.getPoolAdCalls() == listOf(f3) })

        // A fill of 1e400 is replaced by SANITIZED_FILL_PRICE, while an ordinary 2.5 fill comes
        // back as the same instance.
        val huge = AdCallResult.Fill(BigDecimal("1e400"))
        assertEquals(AdCallResult.Fill(SANITIZED_FILL_PRICE), sanitizeFillPrice(huge, "test"))
        val normal = AdCallResult.Fill(BigDecimal("2.5"))
        assertSame(normal, sanitizeFillPrice(normal, "test"))
    }

    @Test
    fun requestPricesAreRoundedCappedAndReadFromParameters() {
        // This helper passes the price, a loader floor and an optional threshold to
        // resolveRequestPrice.
        fun resolve(price: String, floor: String = "0", threshold: String? = null) =
            AdPriceRounding.resolveRequestPrice(BigDecimal(price), BigDecimal(floor), threshold?.let(::BigDecimal))
        // The worked roundings are 3.27 to 3.30, 0.97 down to 0.95 but 0.99 up to 1.00, 12.30 down
        // to 12.00, and 55 up to 60.00. So the result can move either way, and its step grows with
        // the price.
        assertEquals(BigDecimal("3.30"), resolve("3.27").requestedPrice)
        // With a floor of 1, the loader floor is the unrounded 3.27.
        assertEquals(BigDecimal("3.27"), resolve("3.27", floor = "1").floorForLoader)
        assertEquals(BigDecimal("0.95"), resolve("0.97").requestedPrice)
        assertEquals(BigDecimal("1.00"), resolve("0.99").requestedPrice)
        assertEquals(BigDecimal("12.00"), resolve("12.30").requestedPrice)
        assertEquals(BigDecimal("60.00"), resolve("55").requestedPrice)
        // A price of 0.02 gives no loader floor, and 0.40 under a 0.50 threshold is flagged.
        assertNull(resolve("0.02").floorForLoader)
        assertTrue(resolve("0.40", threshold = "0.50").belowThreshold)

        // A configured cap of 500 resolves to 1000. Values above the cap are cut to it, and with
        // no cap they pass through.
        assertEquals(BigDecimal("1000"), EcpmUpdateCap.resolve(BigDecimal("500")))
        assertNull(EcpmUpdateCap.resolve(null))
        assertEquals(BigDecimal("1000"), EcpmUpdateCap.cap(BigDecimal("1200"), BigDecimal("1000"), "c", "fill"))
        assertEquals(BigDecimal("900"), EcpmUpdateCap.cap(BigDecimal("900"), null, "c", "fill"))

        // Reads floor_price from the elvelin section. Double, Float, Int, Long and numeric strings
        // all convert, while a non-numeric string or a null map gives null.
        fun floor(value: Any?) = mapOf("elvelin" to mapOf("floor_price" to value)).getFloorPrice()
        assertEquals(BigDecimal("1.5"), floor(1.5))
        assertEquals(BigDecimal("1.25"), floor(1.25f))
        assertEquals(BigDecimal("2"), floor(2))
        assertEquals(BigDecimal("3"), floor(3L))
        assertEquals(BigDecimal("0.75"), floor("0.75"))
        assertNull(floor("cheap"))
        assertNull((null as Map<String, *>?).getFloorPrice())
    }

    @Test
    fun fuzzedPricesStayInTheirBandAndBadArgumentsLeaveThemAlone() {
        // The loop runs 200 times because the results are random. uniform with 0.1 stays within
        // 10% of 10, and uniformRange with 0.0 to 0.5 stays between 10 and 15. The other three
        // stay within their 0.2 bound, 8 to 12.
        repeat(200) {
            assertTrue(Fuzzer.uniform(10.0, 0.1) in 9.0..11.0)
            assertTrue(Fuzzer.uniformRange(10.0, 0.0, 0.5) in 10.0..15.0)
            assertTrue(Fuzzer.normal(10.0, 1.0, 0.2) in 8.0..12.0)
            assertTrue(Fuzzer.normalRelative(10.0, 0.05, 0.2) in 8.0..12.0)
            assertTrue(Fuzzer.logNormal(10.0, 0.5, 0.2) in 8.0..12.0)
        }
        // A negative width, a zero deviation or a NaN bound returns the input unchanged, and a
        // base of 0 stays 0.
        assertEquals(10.0, Fuzzer.uniform(10.0, -0.1), 0.0)
        assertEquals(10.0, Fuzzer.normal(10.0, 0.0, 0.2), 0.0)
        assertEquals(10.0, Fuzzer.logNormal(10.0, 0.5, Double.NaN), 0.0)
        assertEquals(0.0, Fuzzer.uniform(0.0, 0.1), 0.0)
    }
}
