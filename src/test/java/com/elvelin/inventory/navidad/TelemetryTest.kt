/*
 * Checks the telemetry parts against one another. The init payload is built from environment,
 * privacy and signal services into short-keyed JSON, and a lifecycle payload is serialized with
 * Moshi. The collector URL is resolved from config or from discovered hosts, and
 * TelemetryDeliveryQueueImpl times its posts. Delivery runs on a StandardTestDispatcher, so
 * recorded post times are virtual milliseconds on its scheduler.
 */
package com.elvelin.inventory.navidad

import com.elvelin.TestEnvironment
import com.elvelin.felis.core.info.EnvironmentInfo
import com.elvelin.felis.core.networking.connectivity.ConnectivityObserver
import com.elvelin.felis.core.networking.servicediscovery.HostProvider
import com.elvelin.felis.core.networking.util.AppKeyHolder
import com.elvelin.inventory.navidad.a11.config.A11Config
import com.elvelin.inventory.navidad.a11.config.TelemetryConfig
import com.elvelin.inventory.navidad.a11.telemetry.config.A11TelemetryBaseUrlResolver
import com.elvelin.inventory.navidad.a11.telemetry.config.A11TelemetryBaseUrlResolverImpl
import com.elvelin.inventory.navidad.a11.telemetry.delivery.TelemetryDeliveryQueueImpl
import com.elvelin.inventory.navidad.a11.telemetry.identity.A11TelemetryInstanceProvider
import com.elvelin.inventory.navidad.a11.telemetry.net.TelemetrySender
import com.elvelin.inventory.navidad.a11.telemetry.payload.InitPayloadBuilderImpl
import com.elvelin.inventory.navidad.a11.telemetry.payload.LifecycleAdInfoPayload
import com.elvelin.inventory.navidad.a11.telemetry.payload.LifecycleEventPayload
import com.squareup.moshi.Moshi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TelemetryTest {

    /**
     * Sequence numbers count up from 1 across every build in one test, so each payload gets the
     * next one.
     */
    private val instances = object : A11TelemetryInstanceProvider {
        var next = 0L
        override fun nextSequenceNumber() = ++next
        override fun getInstanceId() = "instance-9"
    }

    /**
     * The build is awaited with runBlocking, and its string is parsed so single keys can be
     * checked.
     */
    private fun build(privacy: TestPrivacyService, environment: EnvironmentInfo = TestEnvironment()) = runBlocking {
        JSONObject(InitPayloadBuilderImpl(environment, privacy, TestSignals("pub-user"), instances).build())
    }

    @Test
    fun initPayloadCarriesAppDeviceAndPrivacyFacts() {
        // The app key comes from the global AppKeyHolder, so it is set before building. The other
        // app and device values come from TestEnvironment's defaults.
        AppKeyHolder.appKey = "app-key-1"
        val json = build(TestPrivacyService(childDirected = false, doNotSell = true))
        assertEquals("api-sdk-init", json.getString("eI"))
        assertEquals(1, json.getLong("sN"))
        assertEquals("app-key-1", json.getString("aK"))
        assertEquals("1.2.3", json.getString("sV"))
        assertEquals("com.example.game", json.getString("aId"))
        assertEquals("4.5", json.getString("aV"))
        assertEquals("instance-9", json.getString("uI"))
        assertEquals("pub-user", json.getString("pPI"))
        // With child-directed false and doNotSell true, the privacy key reads
        // "do_not_sell_is_true", and the advertising ID is included.
        assertEquals("do_not_sell_is_true", json.getString("sSPS"))
        assertEquals(listOf("Google", "Pixel 8", "android", "15", "de", "DE", "ad-id-1"),
            listOf("dMa", "dM", "dO", "dOV", "dL", "cCF", "dIFA").map(json::getString))
        assertEquals(listOf(1080, 2400), listOf(json.getInt("dW"), json.getInt("dH")))

        // Child-directed takes precedence over doNotSell and removes the advertising ID. This
        // second build gets sequence number 2.
        val childDirected = build(TestPrivacyService(childDirected = true, doNotSell = false))
        assertEquals(2, childDirected.getLong("sN"))
        assertEquals("child_directed", childDirected.getString("sSPS"))
        assertFalse(childDirected.has("dIFA"))
        assertEquals("do_not_sell_is_false", build(TestPrivacyService(doNotSell = false)).getString("sSPS"))
        // With both privacy flags null and this advertising ID info, neither the privacy key nor
        // the advertising ID appears.
        val limited = build(TestPrivacyService(), TestEnvironment(advertisingId = EnvironmentInfo.AdvertisingIdInfo("x", true)))
        assertFalse(limited.has("sSPS") || limited.has("dIFA"))
    }

    @Test
    fun lifecyclePayloadUsesShortKeys() {
        val payload = LifecycleEventPayload(eventId = "ad-shown", sequenceNumber = 4, adUnit = "banner-1",
            adInfo = LifecycleAdInfoPayload(adNetworkName = "NetA"), appKey = "k", sdkVersion = "1", appId = "a",
            appVersion = "2", userId = "u")
        // The comparison is on the exact string, so both key order and the absence of any other
        // key matter.
        val json = Moshi.Builder().build().adapter(LifecycleEventPayload::class.java).toJson(payload)
        assertEquals("""{"eI":"ad-shown","sN":4,"aU":"banner-1","aI":{"aN":"NetA"},"aK":"k","sV":"1","aId":"a","aV":"2","uI":"u"}""", json)
    }

    @Test
    fun collectorUrlComesFromConfigElseFromDiscovery() {
        // A non-blank collector URL in config is used unchanged.
        val config = TestConfigService(A11Config(telemetryConfig = TelemetryConfig("https://collector.test")))
        val resolver = A11TelemetryBaseUrlResolverImpl(config)
        assertEquals("https://collector.test", resolver.resolve())
        // A blank config URL falls back to the first discovered host, with "config." turned into
        // "ec." and the path kept: config.example.test/v2 becomes ec.example.test/v2. A host
        // without that part, or no host at all, gives null.
        HostProvider.hostUrls = listOf("https://config.example.test/v2", "https://other.test")
        config.a11Config.value = A11Config(telemetryConfig = TelemetryConfig(" "))
        assertEquals("https://ec.example.test/v2", resolver.resolve())
        HostProvider.hostUrls = listOf("https://cdn.example.test")
        assertNull(resolver.resolve())
        HostProvider.hostUrls = emptyList()
        assertNull(resolver.resolve())
    }

    /**
     * Wires the queue to a sender that records the virtual time and URL of each post, a resolver
     * that reads baseUrl, a child-directed privacy service and switchable connectivity.
     */
    private class Delivery(online: Boolean, private val failures: Int) {
        var online = online
        val posts = mutableListOf<Pair<Long, String>>()
        val scope = TestScope(StandardTestDispatcher())
        var baseUrl: String? = "https://ec.test"
        val queue = TelemetryDeliveryQueueImpl(
            scope,
            object : TelemetrySender {
                override suspend fun post(url: String, jweBody: String, unencryptedBody: String): Boolean {
                    posts += scope.testScheduler.currentTime to url
                    // The first `failures` posts fail. With 1, the second post succeeds; with 10,
                    // every post in these tests fails.
                    return posts.size > failures
                }
            },
            object : A11TelemetryBaseUrlResolver {
                override fun resolve() = baseUrl
            },
            TestPrivacyService(childDirected = true),
            object : ConnectivityObserver {
                override val isNetworkAvailable get() = this@Delivery.online
            },
        )
    }

    @Test
    fun deliveryWaitsForNetworkAndRetriesOnItsBackoffThenDrops() {
        // Offline for 5 s, nothing is posted. The second enqueueInit adds no posts of its own.
        val delivery = Delivery(online = false, failures = 10)
        delivery.queue.enqueueInit("jwe", "plain")
        delivery.queue.enqueueInit("jwe2", "plain2")
        delivery.scope.advanceTimeBy(5_000)
        assertTrue(delivery.posts.isEmpty())
        delivery.online = true
        // Going online at 5,000 posts at once, then at gaps of 10, 20, 30 and 60 s: 15,000,
        // 35,000, 65,000 and 125,000.
        delivery.scope.advanceTimeBy(200_000)
        assertEquals(listOf(5_000L, 15_000L, 35_000L, 65_000L, 125_000L), delivery.posts.map { it.first })
        // The URL is the base plus "/init" plus "?coppa=1" for child-directed traffic.
        assertEquals("https://ec.test/init?coppa=1", delivery.posts.first().second)
    }

    @Test
    fun deliveryStopsOnSuccessAndResetFreesBothSlots() {
        val delivery = Delivery(online = true, failures = 1)
        // With no base URL, the first attempt posts nothing. The next comes 10 s later, and a
        // trailing slash on the base is not doubled.
        delivery.baseUrl = null
        delivery.queue.enqueueFailure("jwe", "plain")
        delivery.scope.runCurrent()
        delivery.baseUrl = "https://ec.test/"
        delivery.scope.advanceTimeBy(60_000)
        // The second post, at 30 s, succeeds and ends the retries.
        assertEquals(listOf(10_000L to "https://ec.test/failure?coppa=1", 30_000L to "https://ec.test/failure?coppa=1"), delivery.posts)
        // After a success, a new failure report posts nothing, because its slot stays taken.
        delivery.queue.enqueueFailure("jwe", "plain")
        delivery.scope.advanceTimeBy(60_000)
        assertEquals(2, delivery.posts.size)
        // Reset frees both the failure and init slots, so each posts at once, bringing the total
        // to 4.
        delivery.queue.reset()
        delivery.queue.enqueueFailure("jwe", "plain")
        delivery.queue.enqueueInit("jwe", "plain")
        delivery.scope.runCurrent()
        assertEquals(4, delivery.posts.size)
    }
}
