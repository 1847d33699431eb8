package com.elvelin.inventory.navidad.ads.banners.core

import android.app.Activity
import android.content.Context
import android.view.View
import com.elvelin.felis.base.logger.client
import com.elvelin.felis.base.logger.internal
import com.elvelin.inventory.api.AdCallbackParams
import com.elvelin.inventory.api.O7AdsLoadCallback
import com.elvelin.inventory.api.O7AdsShowCallback
import com.elvelin.inventory.api.a11.A11BannerAdSize
import com.elvelin.inventory.api.core.AdType
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.api.errors.SiriusError
import com.elvelin.inventory.navidad.a11.adapters.banner.view.A11ModalHostView
import com.elvelin.inventory.navidad.a11.telemetry.lifecycle.apiLifecycleEvent
import com.elvelin.inventory.navidad.a11.telemetry.lifecycle.LifecycleTelemetryService
import com.elvelin.inventory.navidad.ads.banners.BannerAdDisplayController
import com.elvelin.inventory.navidad.ads.util.BestLoadedAdRelay
import com.elvelin.inventory.navidad.ads.util.toApiLoadFailReason
import com.elvelin.inventory.navidad.ads.util.toApiShowFailReason
import com.elvelin.inventory.navidad.ads.util.toLoadError
import com.elvelin.inventory.navidad.ads.util.toShowError
import com.elvelin.inventory.navidad.core.yieldoptimizer.getFloorPrice
import com.elvelin.sirius.api.AdInfo
import com.elvelin.sirius.api.BannerAdListener
import com.elvelin.sirius.api.BannerAdSize
import com.elvelin.sirius.api.BannerAnchor
import com.elvelin.sirius.api.BestLoadedAdListener
import kotlin.math.abs
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import timber.log.Timber

class BannerAdUnit
internal constructor(
    override val adUnit: AdUnits,
    private val selectorController: BannerAdSelectorController,
    private val displayController: BannerAdDisplayController,
    appContext: Context,
    private val appScope: CoroutineScope,
    private val mainDispatcher: CoroutineDispatcher,
    private val lifecycleTelemetry: LifecycleTelemetryService,
) : AdType.Banner {
  override var customParameters: Map<String, Any>? = null

  override var listener: BannerAdListener? = null
  private val bestLoadedAdRelay: BestLoadedAdRelay =
      BestLoadedAdRelay(appScope, mainDispatcher, selectorController)
  override var bestLoadedAdListener: BestLoadedAdListener?
    get() = bestLoadedAdRelay.listener
    set(value) {
      bestLoadedAdRelay.listener = value
    }
  override val bestLoadedAd: AdInfo?
    get() = bestLoadedAdRelay.current

  // Setters do not run for the initial values, so reading hostView here before it is initialized
  // cannot happen during construction.
  override var adSize: BannerAdSize = BannerAdSize.Standard
    set(value) {
      field = value
      // Only the host view is resized here. The selector's size changes on the next load or on a
      // qualifying width change.
      hostView.applyAdSize(value.toA11Size())
    }

  override var anchor: BannerAnchor = BannerAnchor.NONE
    set(value) {
      field = value
      // Forwarded to the host view at once. Nothing else in this class reads anchor.
      hostView.setSafeAreaAnchor(value)
    }

  /** Host view handed to the publisher via [adView]; every ad is shown into it. */
  private val hostView: A11ModalHostView =
      A11ModalHostView(appContext).apply { applyAdSize(adSize.toA11Size()) }

  override val adView: View = hostView

  /**
   * The usable adView width (px) the current selection was sized against: [NOT_LOADED] before the
   * first selection, 0 when the selection was started with the fallback width.
   */
  private var lastResolvedWidthPx: Int = NOT_LOADED

  /** Adaptive load requested before the adView was laid out, awaiting the first layout pass. */
  private var pendingLayoutLoadListener: View.OnLayoutChangeListener? = null

  init {
    // The selector controller listens to the display controller's show lifecycle.
    displayController.setAdShowLifecycleListener(selectorController)

    // Mirror the selector's auto-load state into the display controller.
    selectorController.setAutoLoadListener { running -> displayController.setAutoLoad(running) }

    // React to adView width changes for adaptive sizes without a publisher width.
    hostView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
      onHostViewLaidOut()
    }
  }

  /**
   * For adaptive sizes without a publisher width: after a fallback-width load, the first measured
   * width updates the selection size; afterwards, a width change of at least [RESIZE_THRESHOLD_PX]
   * updates the selection size and completes the current ad.
   */
  private fun onHostViewLaidOut() {
    if (!adSize.isAdaptiveWithoutPublisherWidth) return
    val currentWidth = usableViewWidthPx()
    if (currentWidth <= 0) return
    when {
      // A layout before any load is ignored, because startSelectionNow() reads the width itself
      // when the load starts.
      lastResolvedWidthPx == NOT_LOADED -> Unit // startSelectionNow() sets it
      // The first real width after a fallback load only updates the selection size. The ad already
      // shown is kept.
      lastResolvedWidthPx == 0 -> {
        log("adView measured ${currentWidth}px after a fallback-width load - updating selection size")
        lastResolvedWidthPx = currentWidth
        selectorController.setAdSize(adSize.toA11Size(resolveWidthDp()))
      }
      // Compared against the last resolved width, not the previous layout, so small changes add
      // up. From 1080px, 1030px (50) is ignored, but a later 1010px (70) triggers.
      abs(currentWidth - lastResolvedWidthPx) >= RESIZE_THRESHOLD_PX -> {
        log("adView width changed ${lastResolvedWidthPx}px -> ${currentWidth}px - completing current ad")
        lastResolvedWidthPx = currentWidth
        selectorController.setAdSize(adSize.toA11Size(resolveWidthDp()))
        // The size is set before the current ad is completed, so whatever follows the completion
        // sees the new size.
        displayController.completeCurrentAd()
      }
    }
  }

  /** Usable adView width in px (width minus left/right padding); not positive if not yet laid out. */
  private fun usableViewWidthPx(): Int =
      hostView.width - hostView.paddingLeft - hostView.paddingRight

  /** The usable adView width in dp, or null if the adView is not laid out yet. */
  private fun resolveWidthDp(): Int? {
    val px = usableViewWidthPx()
    if (px <= 0) return null
    // Truncates toward zero. For example, 1080px at density 2.625 is 411.4, which gives 411dp.
    return (px / hostView.resources.displayMetrics.density).toInt()
  }

  /** True when the adaptive size has no publisher-fixed width, so it must size to the adView. */
  private val BannerAdSize.isAdaptiveWithoutPublisherWidth: Boolean
    get() = when (this) {
      is BannerAdSize.AnchoredAdaptive -> widthDp == null
      is BannerAdSize.InlineAdaptive -> widthDp == null
      // Standard is never adaptive, so the deferral and width tracking do nothing for it.
      BannerAdSize.Standard -> false
    }

  private fun notifyListener(notify: (BannerAdListener) -> Unit) {
    // Delivery is asynchronous on mainDispatcher. The listener is read when the coroutine runs, so
    // clearing it before then drops the callback.
    appScope.launch(mainDispatcher) { listener?.let { notify(it) } }
  }

  override fun load(activity: Activity) {
    lifecycleTelemetry.emit(
        event = apiLifecycleEvent(
            eventName = "api-ad-load",
            adUnit = adUnit,
            floorPriceUsd = customParameters.getFloorPrice()?.toDouble(),
        ),
    )
    log("load()")

    selectorController.setActivity(activity)
    // toMap() takes a snapshot, so changes to customParameters after this call apply only from the
    // next load().
    selectorController.setCustomParameters(customParameters?.toMap())
    startSelectionWhenSized(activity)
  }

  /**
   * Starts selection now or, for an adaptive size without a publisher width whose attached adView is
   * not laid out yet, after its next layout pass (or after [DEFERRED_LOAD_TIMEOUT_MS] at the latest).
   */
  private fun startSelectionWhenSized(activity: Activity) {
    // A new load() drops any earlier deferral, so at most one deferred selection is pending at a
    // time.
    pendingLayoutLoadListener?.let {
      hostView.removeOnLayoutChangeListener(it)
      pendingLayoutLoadListener = null
    }
    // Only an attached adView is waited for. A detached or non-adaptive one loads right away, with
    // a null width when unmeasured.
    if (adSize.isAdaptiveWithoutPublisherWidth && hostView.isAttachedToWindow && usableViewWidthPx() <= 0) {
      log("load() deferred until adView is measured")
      val listener =
          object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View, l: Int, t: Int, r: Int, b: Int,
                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int,
            ) {
              hostView.removeOnLayoutChangeListener(this)
              // A later load() replaces pendingLayoutLoadListener, so a superseded deferral only
              // unregisters itself and never starts a second selection.
              if (pendingLayoutLoadListener === this) {
                pendingLayoutLoadListener = null
                startSelectionNow(activity)
              }
            }
          }
      pendingLayoutLoadListener = listener
      hostView.addOnLayoutChangeListener(listener)
      // Load with the fallback width if no layout pass arrives in time.
      hostView.postDelayed(
          {
            // No-op if the layout pass already started selection or a later load() replaced this
            // deferral. The identity check is what makes the stale delayed runnable harmless.
            if (pendingLayoutLoadListener === listener) {
              hostView.removeOnLayoutChangeListener(listener)
              pendingLayoutLoadListener = null
              log("adView never got laid out - loading with fallback width")
              startSelectionNow(activity)
            }
          },
          DEFERRED_LOAD_TIMEOUT_MS,
      )
      return
    }
    startSelectionNow(activity)
  }

  /** Records the width the load resolved against, applies the size, and kicks off selection. */
  private fun startSelectionNow(activity: Activity) {
    // Never leaves NOT_LOADED after the first selection. A negative width (e.g. width 0 minus 16px
    // padding = -16) is clamped to 0, the fallback-width marker.
    lastResolvedWidthPx = usableViewWidthPx().coerceAtLeast(0)
    selectorController.setAdSize(adSize.toA11Size(resolveWidthDp()))
    // Runs in appScope so selection outlives this call. Results reach the public listener through
    // o7LoadCallback.
    appScope.launch { selectorController.startSelectionWhenAppInStartedState(activity, o7LoadCallback) }
  }

  override fun show(activity: Activity) {
    log("show()")
    selectorController.setActivity(activity)
    // Always shows into hostView, the same view handed out as adView.
    displayController.show(hostView, activity, o7ShowCallback)
  }

  /** Loads for the given callback instead of the public listener, once the app is started. */
  @Deprecated("Used only in tests.")
  override suspend fun load(activity: Activity, o7AdsLoadCallback: O7AdsLoadCallback) {
    lifecycleTelemetry.emit(
        event = apiLifecycleEvent(
            eventName = "api-ad-load",
            adUnit = adUnit,
            floorPriceUsd = customParameters.getFloorPrice()?.toDouble(),
        ),
    )
    log("[internal] load()")
    selectorController.setActivity(activity)
    // Reports to the given callback and skips the adView size handling and custom parameters of
    // the public load().
    selectorController.startSelectionWhenAppInStartedState(activity, o7AdsLoadCallback)
  }

  /** Shows into the given host view, reporting to the given callback. */
  @Deprecated("Used only in tests.")
  override fun show(hostView: A11ModalHostView, activity: Activity, o7AdsShowCallback: O7AdsShowCallback) {
    log("[internal] show()")
    selectorController.setActivity(activity)
    displayController.show(hostView, activity, o7AdsShowCallback)
  }

  /**
   * Starts selection via [BannerAdSelectorController] without waiting for the app's started state.
   *
   * @param activity The current activity context for the preloading process.
   * @param o7AdsLoadCallback Callback to handle results of the preloading process.
   */
  @Deprecated("Used only in tests.")
  override suspend fun preloadBanners(activity: Activity, o7AdsLoadCallback: O7AdsLoadCallback) {
    // Unlike load(), this starts selection without waiting for the app's started state.
    selectorController.startSelection(activity, o7AdsLoadCallback)
  }

  /** Hides the currently displayed banner. */
  @Deprecated("Used only in tests.")
  override fun hide() {
    displayController.hide()
  }

  private val o7LoadCallback: O7AdsLoadCallback =
      object : O7AdsLoadCallback {
        override fun onAdLoaded(adInfo: AdInfo, params: AdCallbackParams) {
          lifecycleTelemetry.emit(
              event = apiLifecycleEvent(
                  eventName = "api-ad-loaded",
                  adUnit = adUnit,
                  adInfo = adInfo,
                  important = true,
                  selectionId = params.selectionId,
                  cacherId = params.cacherId,
              ),
          )
          log("onBannerAdLoaded adInfo=$adInfo")
          notifyListener { it.onBannerAdLoaded(adInfo) }
        }

        override fun onAdLoadFailed(error: SiriusError) {
          lifecycleTelemetry.emit(
              event = apiLifecycleEvent(
                  eventName = "api-ad-load-failed",
                  adUnit = adUnit,
                  apiLoadFailReason = error.toApiLoadFailReason(),
              ),
          )
          val loadError = error.toLoadError()
          log("onBannerAdLoadFailed error=$loadError")
          notifyListener { it.onBannerAdLoadFailed(loadError) }
        }
      }

  // Will-show, dismissed and offline-click events are only logged internally. Expanded and
  // collapsed go to telemetry only. The rest also reach the public listener.
  private val o7ShowCallback: O7AdsShowCallback =
      object : O7AdsShowCallback {
        override fun onAdWillShow(adInfo: AdInfo) {
          logInternalV("onAdWillShow adInfo=$adInfo")

        }

        override fun onAdShown(adInfo: AdInfo, params: AdCallbackParams) {
          lifecycleTelemetry.emit(
              event = apiLifecycleEvent(
                  eventName = "api-ad-shown-callback",
                  adUnit = adUnit,
                  adInfo = adInfo,
                  important = true,
                  selectionId = params.selectionId,
                  cacherId = params.cacherId,
              ),
          )
          log("onBannerAdShown adInfo=$adInfo")
          notifyListener { it.onBannerAdShown(adInfo) }
        }

        override fun onAdShowFailed(adInfo: AdInfo?, error: SiriusError, params: AdCallbackParams) {
          lifecycleTelemetry.emit(
              event = apiLifecycleEvent(
                  eventName = "api-ad-show-failed",
                  adUnit = adUnit,
                  adInfo = adInfo,
                  apiShowFailReason = error.toApiShowFailReason(),
                  important = true,
                  selectionId = params.selectionId,
                  cacherId = params.cacherId,
              ),
          )
          val showError = error.toShowError()
          log("onBannerAdShowFailed adInfo=$adInfo error=$showError")
          notifyListener { it.onBannerAdShowFailed(adInfo, showError) }
        }

        override fun onAdDismissed(adInfo: AdInfo, params: AdCallbackParams) {
          logInternalV("[internal] onAdDismissed adInfo=$adInfo")


        }

        override fun onAdClicked(adInfo: AdInfo, params: AdCallbackParams) {
          lifecycleTelemetry.emit(
              event = apiLifecycleEvent(
                  eventName = "api-ad-clicked",
                  adUnit = adUnit,
                  adInfo = adInfo,
                  selectionId = params.selectionId,
                  cacherId = params.cacherId,
              ),
          )
          log("onAdClicked adInfo=$adInfo")
          notifyListener { it.onBannerAdClicked(adInfo) }
        }

        override fun onOfflineAdClicked(adUnits: AdUnits) {
          logInternalV("onOfflineAdClicked)")
        }

        override fun onAdExpanded(adInfo: AdInfo, params: AdCallbackParams) {
          lifecycleTelemetry.emit(
              event = apiLifecycleEvent(
                  eventName = "api-ad-expanded",
                  adUnit = adUnit,
                  adInfo = adInfo,
                  selectionId = params.selectionId,
                  cacherId = params.cacherId,
              ),
          )
        }

        override fun onAdCollapsed(adInfo: AdInfo, params: AdCallbackParams) {
          lifecycleTelemetry.emit(
              event = apiLifecycleEvent(
                  eventName = "api-ad-collapsed",
                  adUnit = adUnit,
                  adInfo = adInfo,
                  selectionId = params.selectionId,
                  cacherId = params.cacherId,
              ),
          )
        }

        override fun onAdRevenue(adInfo: AdInfo, params: AdCallbackParams) {
          // Revenue without an impression value is dropped entirely: no telemetry and no listener
          // call.
          if (adInfo.adImpressionValue == null) {
            logW("onBannerAdRevenue adImpressionValue is null!")
            return
          }
          lifecycleTelemetry.emit(
              event = apiLifecycleEvent(
                  eventName = "api-ad-revenue",
                  adUnit = adUnit,
                  adInfo = adInfo,
                  important = true,
                  selectionId = params.selectionId,
                  cacherId = params.cacherId,
              ),
          )

          log("onBannerAdRevenue adInfo=$adInfo")
          notifyListener { it.onBannerAdRevenue(adInfo) }
        }
      }

  private fun log(log: String) = Timber.client("api").d("[BannerApi] $adUnit $log")
  private fun logW(log: String) = Timber.client("api").w("[BannerApi] $adUnit $log")
  private fun logInternalV(log: String) = Timber.internal("api").v("[BannerApi] $adUnit $log")

  // A publisher-set widthDp always wins over the measured width. If both are null, the adaptive
  // size carries a null width, which is the fallback-width case.
  private fun BannerAdSize.toA11Size(resolvedWidthDp: Int? = null): A11BannerAdSize =
      when (this) {
        is BannerAdSize.AnchoredAdaptive -> A11BannerAdSize.AnchoredAdaptive(widthDp ?: resolvedWidthDp)
        is BannerAdSize.InlineAdaptive -> A11BannerAdSize.InlineAdaptive(widthDp ?: resolvedWidthDp, maxHeightDp)
        BannerAdSize.Standard -> A11BannerAdSize.Standard
      }

  private companion object {
    /**
     * How long an adaptive load may wait for the host to be laid out before it falls back to loading
     * with the fallback width.
     */
    private const val DEFERRED_LOAD_TIMEOUT_MS = 500L

    /** Sentinel meaning a measured width has not been recorded yet (no active load to apply it to). */
    private const val NOT_LOADED = -1

    /** Minimum adView width change, in px, that counts as a resize worth reloading the ad for. */
    private const val RESIZE_THRESHOLD_PX = 64
  }
}
