/*
 * Loads an ad through an adapter once an Activity and a request-context provider have been bound,
 * then reports the outcome to an AdLoaderCallback. bind must come before load; if either binding
 * is absent or the Activity has been collected, load fails at once with SDK_INTERNAL_ERROR and
 * never asks the adapter to load. Otherwise the provider builds a RequestContext that is set on
 * the adapter, and prepareNewAd plus request tracking run on the main thread through the task
 * executor. The adapter answers through AdapterCallbackBridge, which uses the dispatcher's
 * isAdLoaded flag to drop late callbacks, records the outcome on the dispatcher, then forwards it
 * to the caller keyed by the ad call id.
 */
package com.elvelin.inventory.navidad.core.yieldoptimizer.cacher

import android.app.Activity
import com.elvelin.inventory.api.adapter.errors.AdAdapterLoadErrors
import com.elvelin.inventory.api.adapter.errors.AdRequestError
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapterCallbackDispatcherParams
import com.elvelin.inventory.navidad.core.adapters.AdAdapterProcessorLoadCallback
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.core.events.types.AdInfo
import com.elvelin.inventory.navidad.core.events.types.AdInfoEventData
import com.elvelin.inventory.navidad.core.pricediscovery.AdCall
import com.elvelin.inventory.navidad.core.selection.RequestContext
import java.lang.ref.WeakReference
import java.math.BigDecimal

/**
 * [AdLoader] that delegates to the adapter's own `prepareNewAd`, translating its
 * [AdAdapterProcessorLoadCallback] callbacks into [AdLoaderCallback]s and attaching the
 * request context from the bound provider.
 */
internal class DefaultAdLoader(
    private val taskExecutorService: TaskExecutorService,
) : AdLoader {

    /**
     * Provides the per-request [RequestContext] for an ad call and its floor price.
     */
    fun interface RequestContextProvider {
        fun provide(adCall: AdCall, floorPrice: BigDecimal?): RequestContext
    }

    /** Held weakly so the loader does not keep the Activity alive. */
    @Volatile
    private var activityRef: WeakReference<Activity?> = WeakReference(null)

    /** Set by [bind]. */
    @Volatile
    private var requestContextProvider: RequestContextProvider? = null

    /**
     * Replaces both bindings on every call, and passing null for either makes each later load fail
     * until bind is called again; the two volatile writes are separate, so a concurrent load may
     * see one new and one old value.
     */
    override fun bind(activity: Activity?, requestContextProvider: RequestContextProvider?) {
        this.activityRef = WeakReference(activity)
        this.requestContextProvider = requestContextProvider
    }

    override fun load(
        adapter: AdAdapter,
        adCall: AdCall,
        floorPrice: BigDecimal?,
        callback: AdLoaderCallback,
        floorPriceEventData: Map<String, Any>?,
        externalFloorPrice: BigDecimal?,
    ) {
        // Each volatile field is read once into a local so the check and the later use see the
        // same values; a garbage-collected Activity counts as unbound.
        val activity = activityRef.get()
        val provider = requestContextProvider
        if (activity == null || provider == null) {
            // The message shows which binding was missing, e.g. a collected Activity with a bound
            // provider gives activity=false, provider=true.
            callback.adLoadFailed(
                adCall.id,
                AdLoaderError.Error(
                    AdAdapterLoadErrors.SDK_INTERNAL_ERROR,
                    "Loader not bound (activity=${activity != null}, provider=${provider != null})",
                ),
                adapter,
            )
            return
        }

        // The context is built and set on the calling thread before the task is posted;
        // buildAdInfo later reads adapter.requestContext and turns a load into a failure when it
        // is missing.
        val requestContext = provider.provide(adCall, floorPrice)
        adapter.setRequestContext(requestContext)

        // prepareNewAd and trackAdRequested run in one main-thread task, with the request tracked
        // after prepareNewAd; the external floor price only goes to tracking, not to the provider.
        taskExecutorService.executeTaskOnMainThread {
            // A new bridge per load ties this adapter's callbacks to this ad call's id and
            // callback.
            adapter.prepareNewAd(AdapterCallbackBridge(adCall.id, callback), activity, requestContext)

            adapter.adAdapterCallbackDispatcher.trackAdRequested(
                adapter,
                AdAdapterCallbackDispatcherParams(
                    requestContext.tailMediationPartner,
                    mediationOpportunityScore = requestContext.nonZeroTailMediationScore,
                    mediationAdjustmentFactor = requestContext.tailMediationAdjustmentFactor,
                ),
                floorPriceEventData,
                floorPrice,
                externalFloorPrice,
            )
        }
    }

    override fun cleanup(adapter: AdAdapter) {
        adapter.cleanup()
    }

    /**
     * Records a TIMEOUT failure on the dispatcher only if the ad has not loaded yet; no
     * AdLoaderCallback is invoked here.
     */
    override fun notifyLoadTimeout(adapter: AdAdapter) {
        taskExecutorService.executeTaskOnMainThread {
            val dispatcher = adapter.adAdapterCallbackDispatcher
            if (!dispatcher.isAdLoaded) {
                dispatcher.trackAdLoadFailed(
                    adapter,
                    AdRequestError(AdAdapterLoadErrors.TIMEOUT, "Ad load timed out"),
                    null,
                )
            }
        }
    }

    private class AdapterCallbackBridge(
        private val adCallId: String,
        private val callback: AdLoaderCallback,
    ) : AdAdapterProcessorLoadCallback {

        override fun adLoaded(adAdapter: AdAdapter) {
            // Ignore repeated load callbacks once the ad is already loaded.
            if (adAdapter.adAdapterCallbackDispatcher.isAdLoaded) return

            // The load is tracked on the dispatcher before buildAdInfo runs, so a load whose
            // AdInfo cannot be built is still tracked as loaded while the caller receives
            // adLoadFailed.
            val dispatcher = adAdapter.adAdapterCallbackDispatcher
            val networkName = adAdapter.adInfo.adNetworkName
            val valuationMethod = adAdapter.adInfo.adImpressionValue?.valuationMethod?.name
            // With no adImpressionValue both this and the valuation method are null; toPlainString
            // avoids exponent form, e.g. 1E+1 becomes 10.
            val impressionValue = adAdapter.adInfo.adImpressionValue?.value?.toPlainString()
            dispatcher.trackAdLoaded(
                adAdapter,
                AdAdapterCallbackDispatcherParams(
                    adNetwork = networkName,
                    valuationMethod = valuationMethod,
                    impressionValue = impressionValue,
                ),
            )

            val adInfo = buildAdInfo(adAdapter)
            if (adInfo == null) {
                callback.adLoadFailed(
                    adCallId,
                    AdLoaderError.Error(
                        AdAdapterLoadErrors.SDK_INTERNAL_ERROR,
                        "Missing request context for $adCallId",
                    ),
                    adAdapter,
                )
                return
            }

            // The caller gets the raw BigDecimal here, while AdInfo carries its plain-string form.
            callback.adLoaded(
                adCallId = adCallId,
                adInfo = adInfo,
                impressionValue = adAdapter.adInfo.adImpressionValue?.value,
                adAdapter = adAdapter,
            )
        }

        override fun adLoadFailed(adAdapter: AdAdapter, loadError: AdRequestError) {
            // A failure reported after the ad has loaded is ignored.
            if (adAdapter.adAdapterCallbackDispatcher.isAdLoaded) return

            // The failure is tracked with the adapter's original error, and the caller gets the
            // mapped AdLoaderError.
            adAdapter.adAdapterCallbackDispatcher.trackAdLoadFailed(adAdapter, loadError, null)
            callback.adLoadFailed(adCallId, mapError(loadError), adAdapter)
        }

        private fun buildAdInfo(adAdapter: AdAdapter): AdInfo? {
            // No request context means no AdInfo; a missing impression value becomes an
            // empty string.
            val requestContext = adAdapter.requestContext ?: return null
            val impressionValue = adAdapter.adInfo.adImpressionValue?.value?.toPlainString().orEmpty()
            // reward is always 0 and the event type is always IMPRESSION_EVENT; adUnit,
            // impressionId and the event ids all come from the adapter's request context.
            return AdInfo(
                adUnit = requestContext.adUnit,
                adProviderId = adAdapter.adProviderId,
                impressionId = requestContext.selectionId,
                impressionValue = impressionValue,
                reward = 0L,
                eventData = AdInfoEventData(
                    adSelectorId = requestContext.adSelectorId,
                    requestId = requestContext.requestId,
                    eventType = AdInfoEventData.Type.IMPRESSION_EVENT,
                ),
            )
        }

        /**
         * NO_FILL becomes NoFill and both TIMEOUT and SDK_TIMEOUT become Timeout, dropping message
         * and code; any other error keeps its load error, message, code and domain.
         */
        private fun mapError(error: AdRequestError): AdLoaderError = when (error.adAdapterLoadError) {
            AdAdapterLoadErrors.NO_FILL -> AdLoaderError.NoFill
            AdAdapterLoadErrors.TIMEOUT, AdAdapterLoadErrors.SDK_TIMEOUT -> AdLoaderError.Timeout
            else -> AdLoaderError.Error(
                error.adAdapterLoadError,
                errorMessage = error.errorMessage,
                errorCode = error.errorCode,
                errorDomain = error.errorDomain,
            )
        }
    }
}
