/*
 * Checks, under Robolectric with one started Activity, how banner adapters report a requested
 * width, how A11ModalHostView places, sizes and pads its ad, how safe-area modes become insets and
 * banner widths, how ad types map to log markers and errors to public reasons, how best-loaded ads
 * pass through a coroutine relay, and how banner results are ordered. Only the activity and its
 * density are shared between tests. JUnit builds a new instance for each test, so each test gets a
 * fresh activity.
 */
package com.elvelin.inventory.navidad

import android.app.Activity
import android.content.res.Resources
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.elvelin.felis.core.networking.connectivity.ConnectivityObserver
import com.elvelin.inventory.api.a11.A11BannerAdSize
import com.elvelin.inventory.api.a11.A11MrecSize
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.api.core.BannerAdSizes
import com.elvelin.inventory.api.errors.ConfigCode
import com.elvelin.inventory.api.errors.NetworkCode
import com.elvelin.inventory.api.errors.SelectionCode
import com.elvelin.inventory.api.errors.ShowCode
import com.elvelin.inventory.api.errors.SiriusError
import com.elvelin.inventory.navidad.a11.adapters.banner.view.A11ModalHostView
import com.elvelin.inventory.navidad.a11.insets.NO_INSETS
import com.elvelin.inventory.navidad.ads.banners.BannerAdAdapter
import com.elvelin.inventory.navidad.ads.banners.core.BannerAdUnitResultStateComparator
import com.elvelin.inventory.navidad.ads.banners.requestedWidthDp
import com.elvelin.inventory.navidad.ads.banners.ui.BannerAdSizeAdjuster
import com.elvelin.inventory.navidad.ads.util.BestLoadedAdRelay
import com.elvelin.inventory.navidad.ads.util.toApiLoadFailReason
import com.elvelin.inventory.navidad.ads.util.toApiShowFailReason
import com.elvelin.inventory.navidad.ads.util.toLoadError
import com.elvelin.inventory.navidad.ads.util.toSelectionStartFailReason
import com.elvelin.inventory.navidad.ads.util.toShowError
import com.elvelin.inventory.navidad.core.TestAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.common.px
import com.elvelin.inventory.navidad.core.selection.AdSelectorController
import com.elvelin.inventory.navidad.core.storage.AdUnitResult
import com.elvelin.inventory.navidad.core.storage.AdUnitResultStates
import com.elvelin.inventory.navidad.core.yieldoptimizer.BestLoadedAdObserver
import com.elvelin.inventory.navidad.logging.LogMarkers
import com.elvelin.inventory.navidad.logging.logMarker
import com.elvelin.sirius.api.AdInfo
import com.elvelin.sirius.api.BannerAnchor
import com.elvelin.sirius.api.BestLoadedAdListener
import com.elvelin.sirius.api.LoadError
import com.elvelin.sirius.api.SafeAreaInsets
import com.elvelin.sirius.api.SafeAreaMode
import com.elvelin.sirius.api.SafeAreaWindow
import com.elvelin.sirius.api.ShowError
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceUntilIdle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BannerAndSafeAreaTest {

    /**
     * setup() takes the activity through its lifecycle, so it has resources, a window and a window
     * manager for the host view and the window metrics read below.
     */
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Expected pixel sizes are dp times this density, rounded, e.g. a 50 dp banner at density 2 is
     * Math.round(100f) = 100 px.
     */
    private val density = activity.resources.displayMetrics.density

    /**
     * The adapter delegates all AdAdapter behaviour to TestAdapter and overrides only the creation
     * context. requestedWidthDp therefore depends on the given size alone, and a null size still
     * yields a Banner context, just without a size.
     */
    private fun bannerAdapter(size: A11BannerAdSize?) = object : BannerAdAdapter, AdAdapter by TestAdapter() {
        override val creationContext = AdapterCreationContext.Banner(size)
    }

    @Test
    fun bannerSizesAndTheRequestedWidth() {
        // The AnchoredAdaptive constructor rejects a zero width. Adaptive sizes report their width
        // (anchored 300 gives 300, inline 200 by 90 gives 200), while Standard and a missing size
        // report none.
        assertThrows(IllegalArgumentException::class.java) { A11BannerAdSize.AnchoredAdaptive(0) }
        assertEquals(300, bannerAdapter(A11BannerAdSize.AnchoredAdaptive(300)).requestedWidthDp)
        assertEquals(200, bannerAdapter(A11BannerAdSize.InlineAdaptive(200, 90)).requestedWidthDp)
        assertNull(bannerAdapter(A11BannerAdSize.Standard).requestedWidthDp)
        assertNull(bannerAdapter(null).requestedWidthDp)
    }

    @Test
    fun hostViewCentresItsAdAndSizesAndPadsItself() {
        val host = A11ModalHostView(activity)
        activity.setContentView(host)
        // The view starts with width 100, height 0 and no gravity. setRenderedAdView rewrites its
        // params to CENTER_HORIZONTAL gravity and a WRAP_CONTENT height (checked further down).
        val ad = View(activity).apply { layoutParams = FrameLayout.LayoutParams(100, 0) }
        host.setRenderedAdView(ad)
        assertEquals(Gravity.CENTER_HORIZONTAL, (ad.layoutParams as FrameLayout.LayoutParams).gravity)
        // Setting a second view replaces the first, so the child count stays 1. Its LEFT is
        // swapped for CENTER_HORIZONTAL while BOTTOM is kept.
        val left = View(activity).apply { layoutParams = FrameLayout.LayoutParams(100, 50, Gravity.LEFT or Gravity.BOTTOM) }
        host.setRenderedAdView(left)
        assertEquals(1, host.childCount)
        assertEquals(Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM, (left.layoutParams as FrameLayout.LayoutParams).gravity)
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, ad.layoutParams.height)

        // Fixed sizes set a fixed pixel height on the host: Standard is 50 dp and MREC is 250 dp.
        host.applyAdSize(A11BannerAdSize.Standard)
        assertEquals(Math.round(50 * density), host.layoutParams.height)
        host.applyAdSize(A11MrecSize)
        assertEquals(Math.round(250 * density), host.layoutParams.height)
        // An anchored adaptive size leaves the height to WRAP_CONTENT and sets a minimum height of
        // 50 dp instead.
        host.applyAdSize(A11BannerAdSize.AnchoredAdaptive())
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, host.layoutParams.height)
        assertEquals(Math.round(50 * density), host.minimumHeight)

        // While windowFocusOverride is false, the applied insets do not show up as padding. They
        // take effect once the override is true and onWindowFocusChanged(true) arrives.
        host.windowFocusOverride = false
        host.safeAreaAnchor = BannerAnchor.BOTTOM
        host.applySafeAreaInsets(SafeAreaInsets(10, 80, 10, 60))
        assertEquals(0, host.paddingBottom)
        host.windowFocusOverride = true
        host.onWindowFocusChanged(true)
        // With a BOTTOM anchor the top inset of 80 is dropped, left, right and bottom are used as
        // padding, and the minimum height grows by the bottom padding: 50 dp in px plus 60.
        assertEquals(listOf(10, 0, 10, 60), listOf(host.paddingLeft, host.paddingTop, host.paddingRight, host.paddingBottom))
        assertEquals(Math.round(50 * density) + 60, host.minimumHeight)
        // Switching the anchor to NONE clears the bottom padding straight away, with no new insets
        // or focus change.
        host.safeAreaAnchor = BannerAnchor.NONE
        assertEquals(0, host.paddingBottom)
    }

    @Test
    fun safeAreaModesGiveInsetsAndBannerWidth() {
        val services = testAppServices()
        // The full screen width is what the banner width falls back to when a mode or window gives
        // no width of its own.
        val screenWidth = Resources.getSystem().displayMetrics.widthPixels
        // The default mode is Auto. In this activity, Auto gives NO_INSETS and the width of the
        // window-metrics bounds.
        assertEquals(SafeAreaMode.Auto, services.safeAreaService.safeAreaMode.value)
        assertEquals(NO_INSETS, services.getSafeAreaPositioningInsets(activity))
        assertEquals(activity.windowManager.currentWindowMetrics.bounds.width(), services.getAvailableBannerWidth(activity))

        // Positioning insets clamp negatives to 0 (-5 and -1 become 0, 30 and 40 stay). The width
        // subtracts the left and right insets as given: 1080 - (-5) - 40 = 1045.
        services.safeAreaService.setSafeAreaMode(SafeAreaMode.Manual(SafeAreaInsets(-5, 30, 40, -1), SafeAreaWindow(1080)))
        assertEquals(SafeAreaInsets(0, 30, 40, 0), services.getSafeAreaPositioningInsets(activity))
        assertEquals(1080 + 5 - 40, services.getAvailableBannerWidth(activity))
        // A window width of 0 falls back to the screen width, less the 20 + 20 side insets.
        services.safeAreaService.setSafeAreaMode(SafeAreaMode.Manual(SafeAreaInsets(20, 0, 20, 0), SafeAreaWindow(0)))
        assertEquals(screenWidth - 40, services.getAvailableBannerWidth(activity))
        // Mode None drops all insets and gives the whole screen width.
        services.safeAreaService.setSafeAreaMode(SafeAreaMode.None)
        assertEquals(NO_INSETS, services.getSafeAreaPositioningInsets(activity))
        assertEquals(screenWidth, services.getAvailableBannerWidth(activity))

        // The 1 by 1 params only prove that adjustSize overwrites them.
        val banner = RelativeLayout(activity).apply { layoutParams = ViewGroup.LayoutParams(1, 1) }
        // NORMAL ignores the requested 100 dp and sets 320 by 50 dp. FIT_PARENT uses the requested
        // width with a WRAP_CONTENT height.
        BannerAdSizeAdjuster.adjustSize(banner, BannerAdSizes.NORMAL, services, requestedWidthDp = 100)
        assertEquals(listOf(320.px, 50.px), listOf(banner.layoutParams.width, banner.layoutParams.height))
        BannerAdSizeAdjuster.adjustSize(banner, BannerAdSizes.FIT_PARENT, services, requestedWidthDp = 100)
        assertEquals(listOf(100.px, ViewGroup.LayoutParams.WRAP_CONTENT), listOf(banner.layoutParams.width, banner.layoutParams.height))
        // With no requested width, MAX_ADAPTIVE takes the available banner width, which under mode
        // None is the screen width.
        BannerAdSizeAdjuster.adjustSize(banner, BannerAdSizes.MAX_ADAPTIVE, services)
        assertEquals(screenWidth, banner.layoutParams.width)
        // This view is built on the application context, not the activity. For it, MAX_ADAPTIVE
        // falls back to a WRAP_CONTENT width.
        val detached = RelativeLayout(activity.applicationContext).apply { layoutParams = ViewGroup.LayoutParams(1, 1) }
        BannerAdSizeAdjuster.adjustSize(detached, BannerAdSizes.MAX_ADAPTIVE, services)
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, detached.layoutParams.width)
    }

    @Test
    fun logMarkersAndErrorMapping() {
        // BANNER has its own marker while GAME_WALL_GRID shares COMMON. The deprecated getFor
        // still resolves an MREC unit to the MREC marker.
        assertEquals(LogMarkers.BANNER.marker, AdTypes.BANNER.logMarker)
        assertEquals(LogMarkers.COMMON.marker, AdTypes.GAME_WALL_GRID.logMarker)
        @Suppress("DEPRECATION")
        assertEquals(LogMarkers.MREC.marker, LogMarkers.getFor(AdUnits("u", AdTypes.MREC)))

        // Load errors: an app-key mismatch maps to WRONG_APP_KEY, another config code to
        // MISSING_CONFIG, NO_NETWORK to itself, and a show code to OTHER.
        assertEquals(LoadError.WRONG_APP_KEY, SiriusError(ConfigCode.APP_KEY_MISMATCH).toLoadError())
        assertEquals(LoadError.MISSING_CONFIG, SiriusError(ConfigCode.FETCH_FAILED_UNKNOWN).toLoadError())
        assertEquals(LoadError.NO_NETWORK, SiriusError(NetworkCode.NO_NETWORK).toLoadError())
        assertEquals(LoadError.OTHER, SiriusError(ShowCode.AD_EXPIRED).toLoadError())
        // Load fail reasons are strings. A config INVALID_HOST_URL counts as "network-error",
        // NO_FILL keeps "no-fill", and INTERRUPTED becomes "other".
        assertEquals("network-error", SiriusError(ConfigCode.INVALID_HOST_URL).toApiLoadFailReason())
        assertEquals("no-fill", SiriusError(SelectionCode.NO_FILL).toApiLoadFailReason())
        assertEquals("other", SiriusError(SelectionCode.INTERRUPTED).toApiLoadFailReason())
        assertEquals(ShowError.AD_NOT_READY, SiriusError(ShowCode.AD_NOT_READY).toShowError())
        assertEquals(ShowError.OTHER, SiriusError(SelectionCode.TIMEOUT).toShowError())
        assertEquals("ad-incomplete", SiriusError(ShowCode.AD_INCOMPLETE).toApiShowFailReason())
        // The selection-start reason exists for both errors and strings. NO_FILL maps to "other"
        // either way, "timeout" passes through, and MISSING_ADAPTERS gives "no-adapters".
        assertEquals("other", SiriusError(SelectionCode.NO_FILL).toSelectionStartFailReason())
        assertEquals("no-adapters", SiriusError(SelectionCode.MISSING_ADAPTERS).toSelectionStartFailReason())
        assertEquals("timeout", "timeout".toSelectionStartFailReason())
        assertEquals("other", "no-fill".toSelectionStartFailReason())
    }

    @Test
    fun bestLoadedAdsReachTheListenerAndAreReplayed() {
        var observer: BestLoadedAdObserver? = null
        // The controller keeps whatever observer the relay registers. It must be set before the
        // first callback below, or the !! throws.
        val controller = object : AdSelectorController {
            override fun setBestLoadedAdObserver(given: BestLoadedAdObserver?) {
                observer = given
            }
        }
        // StandardTestDispatcher queues dispatched work until the scheduler is advanced, so
        // relayed notifications wait for advanceUntilIdle.
        val dispatcher = StandardTestDispatcher()
        val scope = TestScope(dispatcher)
        val relay = BestLoadedAdRelay(scope, dispatcher, controller)
        val first = mutableListOf<AdInfo>()
        relay.listener = object : BestLoadedAdListener {
            override fun notify(info: AdInfo) {
                first += info
            }
        }
        // Both changes arrive before the scheduler runs: the listener sees nothing at first, then
        // both in order after advancing.
        observer!!.onBestLoadedAdChanged(AdInfo("NetA"))
        observer!!.onBestLoadedAdChanged(AdInfo("NetB"))
        assertEquals(emptyList<AdInfo>(), first)
        scope.advanceUntilIdle()
        assertEquals(listOf(AdInfo("NetA"), AdInfo("NetB")), first)
        val late = mutableListOf<AdInfo>()
        // A listener attached later gets only the latest ad replayed (NetB), not the earlier
        // history, and current holds that same ad.
        relay.listener = object : BestLoadedAdListener {
            override fun notify(info: AdInfo) {
                late += info
            }
        }
        scope.advanceUntilIdle()
        assertEquals(listOf(AdInfo("NetB")), late)
        assertEquals(AdInfo("NetB"), relay.current)
    }

    @Test
    fun bannerResultsAreOrderedByExpiryNetworkAndState() {
        // The observer's getter reads this var on every call, so flipping it changes the ordering
        // without building a new comparator.
        var online = true
        val comparator = BannerAdUnitResultStateComparator(object : ConnectivityObserver {
            override val isNetworkAvailable get() = online
        })
        val offline = TestAdapter(isOfflineAd = true)
        val onlineAd = TestAdapter()
        val expired = AdUnitResult(onlineAd, AdUnitResultStates.EXPIRED)
        val offlineReady = AdUnitResult(offline, AdUnitResultStates.READY)
        val onlineReady = AdUnitResult(onlineAd, AdUnitResultStates.READY)
        val offlineShown = AdUnitResult(offline, AdUnitResultStates.DISPLAYED)
        // While online, READY online sorts before READY offline, and EXPIRED goes last.
        assertEquals(listOf(onlineReady, offlineReady, expired), listOf(expired, offlineReady, onlineReady).sortedWith(comparator))
        // A DISPLAYED offline result sorts ahead of a READY online one while online.
        assertEquals(-1, comparator.compare(offlineShown, onlineReady))
        // Offline, the offline READY result moves ahead of the online one, and DISPLAYED offline
        // still sorts ahead of READY offline.
        online = false
        assertEquals(listOf(offlineReady, onlineReady), listOf(onlineReady, offlineReady).sortedWith(comparator))
        assertEquals(-1, comparator.compare(offlineShown, offlineReady))
    }
}
