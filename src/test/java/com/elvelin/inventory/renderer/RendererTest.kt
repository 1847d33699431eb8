/*
 * Exercises the renderer helpers: markup classification, VAST parsing and media selection, store
 * and intent link handling, quartile tracking, and view-model extras. VAST documents are read from
 * test resources under /renderer and parsed into a VastResponse from their root element. The
 * creative picker is then asked for a media configuration for a given orientation and screen size.
 * The link tests run on a Robolectric activity whose package manager resolves only the intents
 * that resolvable registers, so each launch assertion depends on what was registered before it.
 * The quartile test feeds a controlled player position to the tracker and lets it observe that
 * position by idling the main looper.
 */
package com.elvelin.inventory.renderer

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.media3.exoplayer.ExoPlayer
import com.elvelin.inventory.renderer.internal.mraid.fullscreen.ViewModelExtrasProducer
import com.elvelin.inventory.renderer.internal.vast.parser.model.Orientation
import com.elvelin.inventory.renderer.internal.vast.parser.model.TrackingEvent
import com.elvelin.inventory.renderer.internal.vast.parser.model.VastResponse
import com.elvelin.inventory.renderer.internal.vast.parser.picker.VastCreativePicker
import com.elvelin.inventory.renderer.internal.vast.player.events.VastVideoEvent
import com.elvelin.inventory.renderer.internal.vast.player.stopwatch.QuartileTracker
import com.elvelin.inventory.renderer.utils.AdFormatDetector
import com.elvelin.inventory.renderer.utils.AdMarkupKind
import com.elvelin.inventory.renderer.utils.DetectionConfidence
import com.elvelin.inventory.renderer.utils.intent.resolvers.MarketUriHelper
import com.elvelin.inventory.renderer.utils.intent.resolvers.UriLaunchHelper
import com.elvelin.inventory.renderer.utils.intent.resolvers.model.Schemes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.time.Duration
import javax.xml.parsers.DocumentBuilderFactory

@RunWith(RobolectricTestRunner::class)
class RendererTest {

    /**
     * Throws a null pointer error when the resource is missing rather than returning null.
     */
    private fun resource(name: String) = javaClass.getResource("/renderer/$name")!!.readText()

    /**
     * The xml parameter defaults to the named resource, so a test can parse edited text instead.
     */
    private fun parse(name: String, xml: String = resource(name)) = VastResponse(
        DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(xml.byteInputStream()).documentElement
    )

    @Test
    fun markupIsClassifiedWithConfidenceAndReasons() {
        val vast = AdFormatDetector.detect(resource("inline.xml"))
        assertEquals(AdMarkupKind.VAST, vast.kind)
        assertEquals(DetectionConfidence.HIGH, vast.confidence)
        // Wrapper documents count as VAST too.
        assertTrue(AdFormatDetector.isVast(resource("wrapper.xml")))
        val mraid = AdFormatDetector.detect(resource("mraid.html"))
        assertEquals(AdMarkupKind.MRAID, mraid.kind)
        assertEquals(DetectionConfidence.HIGH, mraid.confidence)
        // The MRAID verdict carries its reasons, including the mraid.js reference.
        assertTrue(mraid.reasons.contains("Contains mraid.js"))
        assertTrue(AdFormatDetector.isLikelyMraid(resource("mraid.html")))
        // Plain markup with no VAST or MRAID signs is HTML. A bare mraid call inside XML is not
        // enough to make a document likely MRAID.
        assertEquals(AdMarkupKind.HTML, AdFormatDetector.detect("<div>Buy now</div>").kind)
        assertFalse(AdFormatDetector.isLikelyMraid("<root>mraid.getState()</root>"))
        // Text with no markup is UNKNOWN, and blank content gets exactly one reason.
        assertEquals(AdMarkupKind.UNKNOWN, AdFormatDetector.detect("plain text").kind)
        assertEquals(listOf("Content is blank"), AdFormatDetector.detect(" ").reasons)
        // A document that declares an entity in its DOCTYPE is not accepted as VAST.
        assertFalse(AdFormatDetector.isVast("<!DOCTYPE VAST [<!ENTITY v \"4.0\">]><VAST version=\"&v;\"/>"))
    }

    @Test
    fun vastIsParsedAndTheBestMediaAndCompanionArePicked() {
        val response = parse("inline.xml")
        assertEquals("c1", response.ads.single().vastInline!!.creatives[0].creativeId)
        val linear = response.ads.single().vastInline!!.creatives[0].linear!!
        // The duration is kept as its time string, and tracking URLs are grouped by event, with
        // progress events under PROGRESS.
        assertEquals("00:00:20", linear.duration)
        assertEquals(listOf("https://t.test/start"), linear.trackingEventUrls[TrackingEvent.START])
        assertEquals(listOf("https://t.test/5s"), linear.trackingEventUrls[TrackingEvent.PROGRESS])
        assertEquals("https://i.test/icon.png", linear.icon!!.staticResource)

        // For a 1280 by 720 landscape screen, the 720 media file is chosen. The two error URLs are
        // gathered and kept in this order.
        val landscape = VastCreativePicker(Orientation.LANDSCAPE, 1280, 720).pickVastMediaConfigFromVastResponse(response)!!
        assertEquals("https://m.test/720.mp4", landscape.mediaFile!!.url)
        assertEquals(listOf("https://t.test/vast-err", "https://t.test/err"), landscape.errorUrls)
        assertEquals(listOf("https://t.test/imp"), landscape.impressionUrls)
        assertEquals("https://click.test/", landscape.mediaClickThrough)
        // The version attribute is parsed as a number, and the landscape pick takes the 300 by 250
        // companion.
        assertEquals(4.0, landscape.version, 0.0)
        assertEquals("https://i.test/300x250.png", landscape.companion!!.staticResource)

        // A 720 by 1280 portrait screen gets the portrait media file and the 320 by 480 companion
        // instead.
        val portrait = VastCreativePicker(Orientation.PORTRAIT, 720, 1280).pickVastMediaConfigFromVastResponse(response)!!
        assertEquals("https://m.test/portrait.mp4", portrait.mediaFile!!.url)
        assertEquals("https://i.test/320x480.png", portrait.companion!!.staticResource)
    }

    @Test
    fun aWrapperIsMergedIntoItsInlineAd() {
        val wrapper = parse("wrapper.xml")
        // A wrapper on its own has no media to pick.
        assertNull(VastCreativePicker(Orientation.LANDSCAPE).pickVastMediaConfigFromVastResponse(wrapper))
        // Once the inline response is appended, the same wrapper yields the 1080 media for a 1920
        // by 1080 screen.
        wrapper.appendDataFromOtherVastResponse(parse("inline.xml"))
        val config = VastCreativePicker(Orientation.LANDSCAPE, 1920, 1080).pickVastMediaConfigFromVastResponse(wrapper)!!
        assertEquals("https://m.test/1080.mp4", config.mediaFile!!.url)
        // Builds one document holding the inline ad followed by the wrapper's ad. The text after
        // the wrapper's opening VAST tag, closing tag included, replaces the inline closing tag.
        val wrapperAd = resource("wrapper.xml").substringAfter("<VAST version=\"4.0\">")
        val mixed = parse("inline.xml", resource("inline.xml").replace("</VAST>", wrapperAd))
        // The picker still finds the inline companion in the mixed document.
        val picked = VastCreativePicker(Orientation.PORTRAIT).pickVastMediaConfigFromVastResponse(mixed)!!
        assertEquals("https://i.test/320x480.png", picked.companion!!.staticResource)
        // In the merged wrapper, the impression URLs and start tracking URLs list the inline ones
        // before the wrapper's own.
        assertEquals(listOf("https://t.test/imp", "https://w.test/imp"), config.impressionUrls)
        assertEquals(listOf("https://t.test/start", "https://w.test/start"), config.trackingEventMap[TrackingEvent.START])
    }

    /**
     * Registers a resolving activity for the intent, so that launching the intent succeeds.
     */
    private fun resolvable(activity: Activity, intent: Intent) =
        shadowOf(activity.packageManager).addResolveInfoForIntent(intent, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.handler"; name = "Handler" }
        })

    @Test
    fun storeLinksOpenTheAppTheStoreOrTheWebFallback() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // This makes starting an activity with no resolver fail, so every successful launch below
        // proves its intent was registered.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        // A store details link with an id and a language is opened as a web details link aimed at
        // the store package. Only the id is kept, and the intent is started for a result.
        val inline = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/d?id=com.x")).setPackage("com.android.vending")
        resolvable(activity, inline)
        assertTrue(MarketUriHelper.handleAsInlineInstallUri(Uri.parse("market://details?id=com.x&hl=en"), activity))
        assertEquals("https://play.google.com/d?id=com.x", shadowOf(activity).nextStartedActivityForResult.intent.dataString)
        // A web link that is not a store link is not handled, even when it has an id parameter.
        assertFalse(MarketUriHelper.handleAsInlineInstallUri(Uri.parse("https://example.test/?id=com.x"), activity))

        // An intent link for a package that nothing handles falls back to the store page for that
        // package.
        resolvable(activity, Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.y")))
        assertTrue(UriLaunchHelper.openUriWithStoreFallback(activity,
            Uri.parse("intent://open#Intent;scheme=yapp;package=com.y;end")))
        assertEquals("market://details?id=com.y", shadowOf(activity).nextStartedActivity.dataString)

        // When the store page for the package does not resolve, the decoded browser fallback URL
        // is opened. The fallback is also used when the link names no package.
        resolvable(activity, Intent(Intent.ACTION_VIEW, Uri.parse("https://web.test/page")))
        assertTrue(UriLaunchHelper.openUriWithStoreFallback(activity,
            Uri.parse("intent://open#Intent;scheme=zapp;package=com.z;S.browser_fallback_url=https%3A%2F%2Fweb.test%2Fpage;end")))
        assertEquals("https://web.test/page", shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(UriLaunchHelper.openUriWithStoreFallback(activity,
            Uri.parse("intent://open#Intent;scheme=zapp;S.browser_fallback_url=https%3A%2F%2Fweb.test%2Fpage;end")))
        assertEquals("https://web.test/page", shadowOf(activity).nextStartedActivity.dataString)
        // An intent naming an explicit component is launched without the component and with the
        // browsable category added.
        val named = "intent://open#Intent;scheme=yapp;component=com.handler/.Handler;end"
        resolvable(activity, Intent.parseUri(named, Intent.URI_INTENT_SCHEME))
        resolvable(activity, Intent(Intent.ACTION_VIEW, Uri.parse("yapp://open")).addCategory(Intent.CATEGORY_BROWSABLE))
        assertTrue(UriLaunchHelper.openUriWithStoreFallback(activity, Uri.parse(named)))
        val opened = shadowOf(activity).nextStartedActivity
        assertNull(opened.component)
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE))
        // A custom scheme that nothing handles returns false.
        assertFalse(UriLaunchHelper.openUriWithStoreFallback(activity, Uri.parse("zapp://nothing")))
        // A web store details link is relaunched as a store-scheme link, which resolves because it
        // was registered earlier. A store link for an unregistered app is refused, and so is a
        // non-store web link.
        assertTrue(MarketUriHelper.handleAsAppMarketUri(Uri.parse("https://play.google.com/store/apps/details?id=com.y"), activity))
        assertEquals("market://details?id=com.y", shadowOf(activity).nextStartedActivity.dataString)
        assertFalse(MarketUriHelper.handleAsAppMarketUri(Uri.parse("market://details?id=com.absent.app"), activity))
        assertFalse(MarketUriHelper.handleAsAppMarketUri(Uri.parse("https://web.test/page"), activity))

        // In the scheme lookups, the amzn scheme counts as an app market, market maps to
        // GOOGLE_PLAY, and HTTPS matches as a prefix.
        assertTrue(Schemes.isAppMarketScheme("amzn://apps/android?p=com.y"))
        assertSame(Schemes.GOOGLE_PLAY, Schemes.getSchemeForValue("market"))
        assertTrue(Schemes.HTTPS.isStartOf("https://x"))
    }

    @Test
    fun quartilesFireOnceAsThePositionPassesThem() {
        var position = 0L
        // A dynamic proxy implements ExoPlayer and answers only two calls. The duration is 60,000
        // ms and the current position comes from the position variable, while every other call
        // returns null.
        val player = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ExoPlayer::class.java)) { _, method, _ ->
            when (method.name) {
                "getDuration" -> 60_000L
                "getCurrentPosition" -> position
                else -> null
            }
        } as ExoPlayer
        val events = mutableListOf<VastVideoEvent>()
        val remaining = mutableListOf<Int>()
        val scope = CoroutineScope(SupervisorJob())
        // Events go to the first callback and the remaining whole seconds go to the second.
        val tracker = QuartileTracker(player, scope, { events += it }, { remaining += it })
        tracker.startTracking()
        val looper = shadowOf(Looper.getMainLooper())
        // At position 0 the tracker reports the start with 60 seconds left.
        looper.idleFor(Duration.ofMillis(150))
        // 15,500 ms is past a quarter of 60,000, which is 15,000, so the first quartile fires. The
        // 44.5 seconds left are reported as 44.
        position = 15_500
        looper.idleFor(Duration.ofMillis(100))
        // 59,000 ms is past both 30,000 and 45,000, so the midpoint and the third quartile fire in
        // one step, each once, and 1 second is left.
        position = 59_000
        looper.idleFor(Duration.ofMillis(500))
        tracker.stopTracking()
        scope.cancel()
        assertEquals(listOf(VastVideoEvent.VIDEO_STARTED, VastVideoEvent.VIDEO_FIRST_QUARTILE,
            VastVideoEvent.VIDEO_MIDPOINT, VastVideoEvent.VIDEO_THIRD_QUARTILE), events)
        assertEquals(60, remaining.first())
        assertTrue(remaining.contains(44))
        assertEquals(1, remaining.last())
    }

    @Test
    fun extrasComeFromTheProducerElseFromTheActivity() {
        // A producer's extras are returned as given. A producer that returns null, or no producer
        // at all, falls back to the activity's default extras, which are compared by class.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val given = MutableCreationExtras()
        assertSame(given, ViewModelExtrasProducer({ given }, activity)())
        assertSame(activity.defaultViewModelCreationExtras.javaClass, ViewModelExtrasProducer({ null }, activity)().javaClass)
        assertEquals(activity.defaultViewModelCreationExtras.javaClass, ViewModelExtrasProducer(null, activity)().javaClass)
    }
}
