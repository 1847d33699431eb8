/*
 * Builds the RTB adapter for banner, interstitial and rewarded ad units. Each createAdapter call
 * makes a new RtbClientImpl and a new RtbFetcher for the context's RTB server URL. It wraps them
 * in an RtbProxy and an O7InventoryRendererAdapter, which every adapter built here receives. The
 * adapter class is then chosen first by ad unit type and then by factory implementation: HB_LOADER
 * gives the loader variant, HB_RENDERER the renderer variant, and any other implementation gives
 * the plain adapter. Ad types outside these three produce null.
 */
package com.elvelin.inventory.navidad.adapters.rtb

import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbClient
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbClientImpl
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbFetcher
import com.elvelin.inventory.navidad.adapters.rtb.creative.ImpressionTracking
import com.elvelin.inventory.navidad.adapters.rtb.creative.O7InventoryRendererAdapter
import com.elvelin.inventory.navidad.adapters.rtb.loaders.RtbLoaderBannerAdapter
import com.elvelin.inventory.navidad.adapters.rtb.loaders.RtbLoaderInterstitialAdapter
import com.elvelin.inventory.navidad.adapters.rtb.loaders.RtbLoaderRewardedAdapter
import com.elvelin.inventory.navidad.adapters.rtb.renderers.RtbRendererBannerAdapter
import com.elvelin.inventory.navidad.adapters.rtb.renderers.RtbRendererInterstitialAdapter
import com.elvelin.inventory.navidad.adapters.rtb.renderers.RtbRendererRewardedAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.dispatcher.BaseAdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.factories.BaseAdAdapterFactory
import com.elvelin.inventory.navidad.logging.logger
import com.elvelin.inventory.navidad.o7.be.AdAdapterFactoryImpls

import javax.inject.Inject

/**
 * Factory class used to build the RTB banner, interstitial and rewarded adapters.
 */
open class RtbAdAdapterFactory @Inject constructor(
  protected val appServices: AppServices,
) : BaseAdAdapterFactory() {

  /**
   * No network id is declared here; matching relies on isMatchingFactory below, which ignores the
   * network id it is given.
   */
  override val adNetworkId: String? = null

  /**
   * The implementations this factory answers for. createAdapter only branches on HB_LOADER and
   * HB_RENDERER, so S2S and HB both get the plain adapter class.
   */
  override val factoryImplementations = setOf(
    AdAdapterFactoryImpls.S2S,
    AdAdapterFactoryImpls.HB,
    AdAdapterFactoryImpls.HB_LOADER,
    AdAdapterFactoryImpls.HB_RENDERER,
  )

  /**
   * Matches on implementation alone. For example, any network id paired with HB_LOADER matches,
   * while an implementation outside the set above never matches, whatever the network id.
   */
  override fun isMatchingFactory(adNetworkId: String, implementation: AdAdapterFactoryImpls) =
    factoryImplementations.contains(implementation)

  override fun createAdapter(creationContext: AdapterCreationContext): AdAdapter? {
    val logger = logger()
    logger.debug("RtbAdAdapterFactory.createAdapter() - Entry")
    // A fresh client per call, so adapters built by separate calls never share a creative loader.
    val loadCreative: RtbClient = RtbClientImpl(appServices)
    // The same fetcher goes to both the renderer and its ImpressionTracking, so creative fetching
    // and impression reporting use one server URL.
    val inventoryFetcher = RtbFetcher(creationContext.rtb.serverUrl)
    // The proxy is handed to every adapter built below and is released through that adapter's
    // cleanup.
    val rtbProxy = RtbProxy(loadCreative, creationContext.rtb.serverUrl)

    // The renderer is built for the unit's ad type, and the adapter later calls back into it.
    // Impression tracking shares the app's task executor with it.
    val renderCreative = O7InventoryRendererAdapter(
      creationContext.common.adUnit.type,
      inventoryFetcher,
      appServices.taskExecutorService,
      ImpressionTracking(inventoryFetcher, appServices.taskExecutorService),
    )
    // Two-level dispatch. For example, REWARDED with HB_RENDERER gives RtbRendererRewardedAdapter,
    // while REWARDED with S2S or HB gives RtbRewardedAdapter.
    return when (creationContext.common.adUnit.type) {
      AdTypes.BANNER -> {
        return when (creationContext.common.factoryImpl) {
          // Banner adapters need the Banner subtype of the creation context. A banner ad unit is
          // therefore expected to arrive with AdapterCreationContext.Banner, and any other subtype
          // makes the cast throw ClassCastException.
          AdAdapterFactoryImpls.HB_LOADER ->
            RtbLoaderBannerAdapter(
              creationContext as AdapterCreationContext.Banner,
              appServices,
              BaseAdAdapterCallbackDispatcher(appServices),
              renderCreative,
              rtbProxy,
            )
          AdAdapterFactoryImpls.HB_RENDERER ->
            RtbRendererBannerAdapter(
              creationContext as AdapterCreationContext.Banner,
              appServices,
              BaseAdAdapterCallbackDispatcher(appServices),
              renderCreative,
              rtbProxy,
            )
          else ->
            RtbBannerAdapter(
              creationContext as AdapterCreationContext.Banner,
              appServices,
              BaseAdAdapterCallbackDispatcher(appServices),
              renderCreative,
              rtbProxy,
            )
        }
      }
      // The interstitial adapters take the creation context without a cast.
      AdTypes.INTERSTITIAL ->
        return when (creationContext.common.factoryImpl) {
          AdAdapterFactoryImpls.HB_LOADER ->
            RtbLoaderInterstitialAdapter(
              creationContext,
              appServices,
              BaseAdAdapterCallbackDispatcher(appServices),
              renderCreative,
              rtbProxy,
            )
          AdAdapterFactoryImpls.HB_RENDERER ->
            RtbRendererInterstitialAdapter(
              creationContext,
              appServices,
              BaseAdAdapterCallbackDispatcher(appServices),
              renderCreative,
              rtbProxy,
            )
          else ->
            RtbInterstitialAdapter(
              creationContext,
              appServices,
              BaseAdAdapterCallbackDispatcher(appServices),
              renderCreative,
              rtbProxy,
            )
        }
      // Rewarded mirrors the interstitial branch. Ad unit types other than banner, interstitial
      // and rewarded reach the final branch and produce no adapter.
      AdTypes.REWARDED ->
        return when (creationContext.common.factoryImpl) {
          AdAdapterFactoryImpls.HB_LOADER ->
            RtbLoaderRewardedAdapter(
              creationContext,
              appServices,
              BaseAdAdapterCallbackDispatcher(appServices),
              renderCreative,
              rtbProxy,
            )
          AdAdapterFactoryImpls.HB_RENDERER ->
            RtbRendererRewardedAdapter(
              creationContext,
              appServices,
              BaseAdAdapterCallbackDispatcher(appServices),
              renderCreative,
              rtbProxy,
            )
          else ->
            RtbRewardedAdapter(
              creationContext,
              appServices,
              BaseAdAdapterCallbackDispatcher(appServices),
              renderCreative,
              rtbProxy,
            )
        }
      else -> null
    }
  }
}
