/*
 * Extends the external rewarded adapter with real-time bidding data, so the winning bid decides
 * whether a rewarded ad may load or show. The bid payload is read from the creation context, and
 * the winning bid context is resolved from the request context on first use. The creative from
 * that winning bid is handed to the bidder proxy before the parent load runs. The show checks then
 * gate the parent show on the bid still being present and valid. The first bid's price, impression
 * tracking and callback parameters are also derived from the winning bid.
 */
package com.elvelin.inventory.navidad.adapters.bidding

import android.app.Activity

import com.elvelin.inventory.api.adapter.BidderAdProviderProxy
import com.elvelin.inventory.api.adapter.FullpageAdProviderProxy
import com.elvelin.inventory.api.adapter.errors.AdAdapterLoadErrors
import com.elvelin.inventory.api.adapter.errors.AdAdapterShowErrors
import com.elvelin.inventory.api.adapter.errors.AdRequestError
import com.elvelin.inventory.api.adapter.errors.AdShowError
import com.elvelin.inventory.api.core.CreativeApi
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.adapters.external.ExternalAdapterCommons
import com.elvelin.inventory.navidad.adapters.external.ExternalRewardedAdapter
import com.elvelin.inventory.navidad.adapters.external.SdkStateConfigurator
import com.elvelin.inventory.navidad.adapters.rtb.RtbAdAdapter
import com.elvelin.inventory.navidad.adapters.rtb.RtbDataConsumerAdapter
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbContext
import com.elvelin.inventory.navidad.adapters.rtb.creative.ImpressionTracking
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbAdapterPayload
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbBidderPayload
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.dispatcher.AdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.selection.getValidRtbContext

/**
 * Wraps an external full-page proxy and also takes a bidder proxy, which supplies the creative and
 * the impression extension data, and a tracker that fires impressions for the winning bid.
 */
internal class ExternalBiddingRewardedAdapter(
    creationContext: AdapterCreationContext,
    appServices: AppServices,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher,
    staticIntegration: Boolean,
    proxy: FullpageAdProviderProxy,
    private val bidderProxy: BidderAdProviderProxy,
    private val tracker: ImpressionTracking
) : ExternalRewardedAdapter(creationContext, appServices, adAdapterCallbackDispatcher, staticIntegration, proxy),
    RtbAdAdapter, RtbDataConsumerAdapter {

    /**
     * Read once at construction from the bidding part of the creation context; the bidder map and
     * the price threshold both come from it.
     */
    private val payload: RtbAdapterPayload = creationContext.rtb.adapterPayload

    override fun getRtbBidderPayloadMap(): Map<String, RtbBidderPayload> = payload.bidders

    /**
     * Kotlin lazy runs this block on the first read and keeps the result, null included, for the
     * adapter's lifetime, so requestContext has to be set before anything reads winningContext.
     */
    override val winningContext: RtbContext? by lazy { requestContext?.let { getValidRtbContext(it, this) } }

    override val creativeApis: CreativeApi
        get() = bidderProxy.creativeApi

    // When the bidder requires it, the SDK is initialized before the extension data is requested.
    override suspend fun getRtbImpressionExtension(activity: Activity): Map<String, Any?> {
        // A var because the lambda below assigns it; if initializeAndExecute never runs that
        // block, the empty map is returned.
        var extensionData: Map<String, Any?> = emptyMap()
        if (bidderProxy.initializeOnTokenCreation) {
            ExternalAdapterCommons.initializeAndExecute(
                applicationContext = activity.applicationContext,
                proxy = proxy,
                networkName = adNetworkName,
                legislationData = SdkStateConfigurator.getLegislationData(
                    adNetworkName,
                    ibaPlacement,
                    appServices.legislationService
                ),
                legislationService = appServices.legislationService,
                callback = callback
            ) { extensionData = bidderProxy.getRtbImpressionExtensionData(activity) }
        } else {
            extensionData = bidderProxy.getRtbImpressionExtensionData(activity)
        }
        return extensionData
    }

    /**
     * Prefers the winning bid's ad parameters and falls back to the parent's parameters when there
     * is no winning context.
     */
    override fun getCallbackParameters(): Map<String, String> =
        winningContext?.winningBidAdParameters() ?: super.getCallbackParameters()

    override fun invokeLoadedCallback() {
        // Uses the price of the first bid in the seat bid as the score; it stays null when there
        // is no winning context or the bid list is empty.
        this.score = winningContext?.seatBid?.bid?.firstOrNull()?.price
        invokeAdLoaded()
    }

    override fun invokeBidderImpressionCallback() {
        winningContext?.let { tracker.triggerImpressions(it) }
    }

    override fun loadAd(activity: Activity) {
        // Fails with NO_FILL before any network call when the winning bid carries no creative, so
        // the parent load never runs without one.
        if (winningContext?.creative == null) {
            callback.adLoadFailed(AdRequestError(AdAdapterLoadErrors.NO_FILL, "HB rewarded missing load data"))
            return
        }
        // Must happen before super.loadAd so the bidder proxy holds the creative when the load
        // reaches it.
        bidderProxy.creative = winningContext?.creative
        super.loadAd(activity)
    }

    override fun showAd(activity: Activity) {
        // Checked in order: a missing bid gives AD_NOT_READY, a missing creative gives OTHER, and
        // an expired bid gives AD_EXPIRED. Only the expiry case goes through invokeAdShowFailed
        // rather than the callback directly.
        when {
            winningContext == null -> {
                callback.adShowFailed(AdShowError(AdAdapterShowErrors.AD_NOT_READY, "HB rewarded bid is not valid."))
                return
            }
            winningContext?.creative == null -> {
                callback.adShowFailed(AdShowError(AdAdapterShowErrors.OTHER, "HB rewarded missing creative."))
                return
            }
            winningContext?.bidExpired() == true -> {
                invokeAdShowFailed(AdShowError(AdAdapterShowErrors.AD_EXPIRED, "HB rewarded ad bid expiration reached."))
                return
            }
        }
        super.showAd(activity)
    }

    /**
     * Builds a fresh map with just the threshold under "kvtT" when the payload has one, otherwise
     * an empty map; the parent's parameters are not merged in.
     */
    override fun getAdapterParameters(): Map<String, Any> {
        return HashMap<String, Any>().apply {
            payload.priceThreshold?.let { put("kvtT", it) }
        }
    }
}
