/*
 * Loads and shows an RTB banner through an RtbProxy and an O7InventoryRendererAdapter. loadAd
 * takes one of two paths. If the request carries RTB contexts, it picks one whose bidder lists
 * this provider as a renderer and loads the creative from it. Otherwise, while no winning context
 * exists, it runs the RTB request on a background task through internalPreload and returns to the
 * main thread to validate the bid and load the creative. The renderer reports back through the
 * load and render callbacks, which forward to the base adapter's invoke methods. winningContext is
 * the state that links loading, revenue reporting and getAdView.
 */
package com.elvelin.inventory.navidad.adapters.rtb

import android.app.Activity
import android.content.Context
import android.view.View

import com.elvelin.inventory.api.adapter.errors.AdAdapterLoadErrors
import com.elvelin.inventory.api.adapter.errors.AdAdapterShowErrors
import com.elvelin.inventory.api.adapter.errors.AdRequestError
import com.elvelin.inventory.api.adapter.errors.AdShowError
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.api.core.CreativeApi
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbContext
import com.elvelin.inventory.navidad.adapters.rtb.communication.payloadprovider.RtbParameterProvider
import com.elvelin.inventory.navidad.adapters.rtb.creative.CreativeSizesUtils
import com.elvelin.inventory.navidad.adapters.rtb.creative.O7InventoryRendererAdapter
import com.elvelin.inventory.navidad.adapters.rtb.creative.RtbCreativeLoadCallback
import com.elvelin.inventory.navidad.adapters.rtb.creative.RtbCreativeRenderCallback
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbBidderPayload
import com.elvelin.inventory.navidad.ads.banners.BannerBaseAdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.dispatcher.AdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.adapters.filters.context.AdapterFilterContext
import com.elvelin.inventory.navidad.core.adapters.filters.context.adapterFilterContext
import com.elvelin.inventory.navidad.core.common.mapOfNotNull
import com.elvelin.inventory.navidad.core.selection.RequestContext
import com.elvelin.inventory.navidad.core.selection.isRtbBidValid
import com.elvelin.inventory.navidad.logging.logger

/**
 * Normal implementation of RtbBannerAdapter
 *
 */
class RtbBannerAdapter(
  creationContext: AdapterCreationContext.Banner,
  appServices: AppServices,
  adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher,
  private var o7InventoryRendererAdapter: O7InventoryRendererAdapter?,
  private val rtbProxy: RtbProxy,
) :
  BannerBaseAdAdapter(creationContext, appServices, adAdapterCallbackDispatcher),
  RtbAdAdapter,
  RtbDataConsumerAdapter,
  RtbCreativeLoadCallback,
  RtbCreativeRenderCallback {

  /**
   * The bidder payloads, keyed by string, taken straight from the RTB part of the creation
   * context.
   */
  override fun getRtbBidderPayloadMap(): Map<String, RtbBidderPayload> =
    creationContext.rtb.adapterPayload.bidders

  // Set by internalPreload, or by the rtbContexts branch of loadAd from the context it picks.
  override var winningContext: RtbContext? = null
    /**
     * Only this class assigns it, and nothing here resets it to null.
     */
    private set

  override fun cleanupAdapter() {
    val logger = logger()
    logger.debug("cleanupAdapter() - Entry")
    // The proxy is released first. The renderer is then cleaned and dropped, so later loads see it
    // as null.
    rtbProxy.cleanup()
    o7InventoryRendererAdapter?.cleanUp()
    // With the renderer gone, later loadAd calls fail with OTHER instead of loading through a
    // released renderer.
    o7InventoryRendererAdapter = null
  }

  override fun loadAd(activity: Activity) {
    logger().debug("loadAd() - Entry")
    // This branch takes precedence: when RTB contexts are present, no preload runs and any earlier
    // winning context is overwritten.
    if (requestContext?.rtbContexts != null) {
      // Pick the latest RTB context whose bidder lists this provider as a renderer
      val winningContext =
        requestContext!!.rtbContexts.findLast {
          // This local shadows the winningContext property, which takes it once the creative
          // loads from it. When several contexts list this provider, the last one wins; if none
          // does, the load fails with OTHER.
          it.bidder?.rendererIds?.contains(adProviderId) == true
        }

      // Both are required. A null renderer means cleanupAdapter already ran, and a null context
      // means no bidder lists this provider. Either way the load fails with OTHER.
      if (o7InventoryRendererAdapter != null && winningContext != null) {
        // Assigned before loadCreative so the load callbacks read this context for revenue or
        // extra parameters.
        this.winningContext = winningContext
        rtbProxy.loadCreative(o7InventoryRendererAdapter!!, winningContext, activity, this)
      } else {
        logger().debug(
          "Preload failed for $adProviderId and network: $adNetworkName",
        )
        invokeAdLoadFailed(
          AdRequestError(
            AdAdapterLoadErrors.OTHER,
            "O7InventoryRendererAdapter already cleaned up",
          ),
        )
      }
    } else if (winningContext == null) {
      // The RTB request runs off the main thread. Its result, load call and failure callbacks are
      // all handled back on the main thread.
      taskExecutorService.executeTask {
        val loadedContext = internalPreload(activity, requestContext)
        taskExecutorService.executeTaskOnMainThread {
          if (loadedContext.error == null) {
            // A context with no error can still fail the bid check, and that case is reported as
            // NO_FILL.
            if (isRtbBidValid(loadedContext, this)) {
              // The renderer is checked again here because cleanupAdapter may have run while the
              // background request was in flight.
              if (o7InventoryRendererAdapter != null) {
                rtbProxy.loadCreative(o7InventoryRendererAdapter!!, loadedContext, activity, this)
              } else {
                logger().debug(
                  "Preload failed for $adProviderId and network: $adNetworkName",
                )
                invokeAdLoadFailed(
                  AdRequestError(
                    AdAdapterLoadErrors.OTHER,
                    "O7InventoryRendererAdapter already cleaned up",
                  ),
                )
              }
            } else {
              logger().debug(
                "Preload failed for $adProviderId and network: $adNetworkName",
              )
              invokeAdLoadFailed(
                AdRequestError(
                  AdAdapterLoadErrors.NO_FILL,
                  "Rtb winning context is null",
                ),
              )
            }
          } else {
            logger().debug(
              "Preload failed for $adProviderId and network: $adNetworkName",
            )
            // The request error's message, code and domain are passed through, while the load
            // error type is fixed to NO_FILL.
            invokeAdLoadFailed(
              AdRequestError(
                AdAdapterLoadErrors.NO_FILL,
                loadedContext.error?.errorMessage,
                loadedContext.error?.errorCode,
                loadedContext.error?.errorDomain,
              ),
            )
          }
        }
      }
    } else {
      // Reached once winningContext is already set. internalPreload stores its result even when it
      // carries an error, so a second loadAd without RTB contexts always fails here with NO_FILL.
      logger().debug(
        "Preload failed for $adProviderId and network: $adNetworkName",
      )
      invokeAdLoadFailed(
        AdRequestError(
          AdAdapterLoadErrors.NO_FILL,
          "Failed to load ad for RTB renderer.",
        ),
      )
    }
    logger().debug("loadAd() - Exit")
  }

  override fun onCreativeLoadSuccess() {
    logger().debug("onCreativeLoadSuccess() - Entry")
    // Revenue data is copied into the request context before the loaded callback fires.
    requestContext?.setRevenueDataFromRtbContext(winningContext)
    invokeAdLoaded()
    logger().debug("onCreativeLoadSuccess() - Exit")
  }

  override fun onCreativeLoadFailure(error: AdAdapterLoadErrors, errorMessage: String?) {
    logger().debug("onCreativeLoadFailure() - Entry")
    // Extra parameters are still copied from the winning context on failure, so the failed request
    // keeps them.
    requestContext?.setExtraParamsFromRtbContext(winningContext)
    invokeAdLoadFailed(AdRequestError(error, "CreativeLoadFail - $errorMessage"))
    logger().debug("onCreativeLoadFailure() - Exit")
  }

  override fun getAdView(): View? {
    logger().debug("getAdView() - Entry")
    // Without a winning context, the failure goes through the render-failure callback as a show
    // failure with OTHER, and no view is returned.
    if (winningContext == null) {
      onCreativeRenderFailure(AdAdapterShowErrors.OTHER, "WinningContext null")
      return null
    }
    // The view comes from the renderer, which is given this adapter as its callback. invokeAdShown
    // fires as soon as the view is handed out, while onCreativeRenderSuccess later fires
    // invokeAdShownCallback separately.
    val view = o7InventoryRendererAdapter!!.getCreativeView(this)
    invokeAdShown()
    logger().debug("getAdView() - Exit")
    return view
  }

  override val creativeApis: CreativeApi?
    get() = null

  override fun onCreativeRenderSuccess() {
    logger().debug("onCreativeRenderSuccess() - Entry")
    invokeAdShownCallback()
    logger().debug("onCreativeRenderSuccess() - Exit")
  }

  override fun onCreativeRenderFailure(adapterShowError: AdAdapterShowErrors, errorMessage: String) {
    logger().debug("onCreativeRenderFailure() - Entry")
    invokeAdShowFailed(AdShowError(adapterShowError, errorMessage))
    logger().debug("onCreativeRenderFailure() - Exit")
  }

  override fun onCreativeRenderCompleted() {
  }

  override fun onCreativeRenderClicked() {
    logger().debug("onCreativeRenderClicked() - Invoked")
    invokeAdClicked()
  }

  override fun onCreativeRenderClosed() {
    logger().debug("onCreativeRenderClosed() - Invoked")
    // The dismissal originates in the renderer's close callback but is reported with
    // didRendererDismiss set to false.
    invokeAdDismissed(didRendererDismiss = false)
  }

  override fun getFilterContext(): AdapterFilterContext {
    return adapterFilterContext {
      setProviderNetworkName(creationContext.common.adNetworkName)
      setAdUnitId(creationContext.common.adUnit.id)
    }
  }

  override fun getAdapterParameters(): Map<String, Any> {
    // Exposes the payload's price threshold under the kvtT key.
    return mapOfNotNull("kvtT" to creationContext.rtb.adapterPayload.priceThreshold)
  }

  /**
   * Runs the RTB request and stores the resulting context as the winning context
   */
  private fun internalPreload(context: Context, requestContext: RequestContext?): RtbContext {
    val logger = logger()
    logger.debug("internalPreload() - Entry")
    // Impression extension and creative APIs come from the request context when one exists.
    // Otherwise null is passed for them.
    val rtbParameterProvider = RtbParameterProvider(
      appServices,
      adNetworkName,
      creationContext.common.isIba,
      requestContext?.getRtbImpressionExtension(),
      null,
      requestContext?.getRtbCreativeApis(),
    )

    // This local RtbContext shadows the Android Context parameter, which is only used as the first
    // argument here. The request is made for a banner at the current banner size in dips.
    val context = rtbProxy.preLoad(
      context,
      AdTypes.BANNER,
      adNetworkName,
      creationContext.rtb.adapterPayload,
      CreativeSizesUtils.getBannerDipSize(),
      adProviderId,
      creationContext.common.factoryImpl,
      rtbParameterProvider,
      requestContext,
    )
    // Stored whether or not the request failed. That is why a later loadAd without RTB contexts
    // skips the preload path.
    this.winningContext = context
    // Only a positive price updates the score. For example, a price of 0 leaves the earlier score
    // unchanged, while a price of 1.5 sets it to 1.5.
    if (context.price > 0) {
      score = context.price
    }
    logger.debug("internalPreload() - Exit")
    return context
  }
}
