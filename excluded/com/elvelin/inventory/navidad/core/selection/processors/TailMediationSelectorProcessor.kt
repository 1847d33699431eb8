/*
 * Prepares and reports a tail-mediation ad request for one adapter. preProcess looks in a separate
 * header-bidding storage for a winning result from the adapter named "amazon_publisher_services",
 * merges it with the pre-cached adapter's provider id and score into a new RequestContext, then
 * either stops on an active filter or goes ACTIVE. process records the request with that
 * tail-mediation data before the base processing runs. postProcess reports the outcome by state,
 * and postLoaded stores the loaded result and then dispatches the loaded event.
 */
package com.elvelin.inventory.navidad.core.selection.processors

import android.app.Activity
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.adapters.rtb.RtbAdAdapter
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbContext
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapterCallbackDispatcherParams
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.core.selection.RequestContext
import com.elvelin.inventory.navidad.core.selection.context.SelectionContext
import com.elvelin.inventory.navidad.core.selection.context.SelectorControllerContext
import com.elvelin.inventory.navidad.core.storage.AdStorageController
import com.elvelin.inventory.navidad.logging.logger
import com.elvelin.inventory.navidad.o7.services.BugsnagReporting

/**
 * Tail mediation based selector processor.
 */
internal class TailMediationSelectorProcessor(
    adAdapter: AdAdapter,
    adUnit: AdUnits,
    adStorage: AdStorageController,
    private val hbLoaderAdStorage: AdStorageController,
    taskExecutorService: TaskExecutorService
) : BaseAdSelectorProcessor(
    adAdapter,
    adUnit,
    adStorage,
    taskExecutorService
) {
    override val type: Types = Types.TAIL_MEDIATION

    override fun postLoaded() {
        // The result is stored even when the context chain below is null and no loaded event is
        // dispatched.
        adStorage.createAndAddAdResult(adAdapter)
        adAdapter.requestContext?.selectionContext?.selectorControllerContext?.dispatchAdLoaded(
            taskExecutorService
        )
    }

    override fun cleanUp() {
        adAdapter.cleanup()
    }

    override fun preProcess(
        selectionContext: SelectionContext,
        selectorControllerContext: SelectorControllerContext?,
        activity: Activity,
        requestIndex: Int,
        rtbImpressionExtension: Map<String, Any?>?,
        preCachedProcessor: AdSelectorProcessor?,
        floorPrice: Double?,
        scoreAdjustmentFactor: Double?
    ): States {
        // Pull the amazon response from the hb results storage
        var amazonData: String? = null
        // The list starts with a fresh default RtbContext, and a winning context found below is
        // appended after it, so it holds one or two entries.
        val rtbContexts = mutableListOf(RtbContext())
        var tailMediationScoreAdjustmentFactor: Double? = null
        // Results are read from hbLoaderAdStorage, the header-bidding storage, not from the
        // adStorage this processor loads into.
        val hbRequests =
            hbLoaderAdStorage.retrieveAdResults(null)
        // Only the first matching result is used, and if there is none, amazonData stays null and
        // rtbContexts keeps only its default entry.
        hbRequests?.find {
            it.adAdapter.adNetworkName == "amazon_publisher_services" && it.adAdapter is RtbAdAdapter
        }?.apply {
            (adAdapter as RtbAdAdapter)?.let {
                logger().debug("Pre process added Amazon data")
                it.winningContext?.let { context -> rtbContexts.add(context) }
                it.winningContext?.thirdPartyAdResponse?.let {thirdPartyAdResponse->
                    if (thirdPartyAdResponse["amazon_ad_response"] != null) {
                        amazonData = adAdapter.adProviderId
                    }

                    (thirdPartyAdResponse["amazon_ad_error"])?.let {
                        // The error is copied into this processor's own adapter's existing request
                        // context, and it is dropped if that context or its rtbContext is null.
                        this@TailMediationSelectorProcessor.adAdapter.requestContext?.rtbContext?.thirdPartyAdResponse?.put(
                            "amazon_ad_error",
                            it
                        )
                    }
                }
            }
        }

        // Add metadata for mediation - use the preCachedLoader's values, if available; otherwise use the loader's values
        val selectedAdapter = preCachedProcessor?.adAdapter ?: adAdapter
        val score = selectedAdapter.score
        var tailMediationPartner = amazonData
        // The partner merge and factor lookup run only when the selected adapter has a score, and
        // otherwise the partner stays amazonData and the factor stays null.
        score?.apply {
            score.toDouble()
            preCachedProcessor?.adAdapter?.apply {
                // With amazonData "a1" and pre-cached provider "p2" this gives "a1;p2", and a
                // blank amazonData gives just "p2". Without a pre-cached processor the partner
                // stays amazonData.
                tailMediationPartner = if (amazonData.isNullOrBlank()) {
                    adProviderId
                } else {
                    "${amazonData};${adProviderId}"
                }
            }
            // An explicit scoreAdjustmentFactor argument takes priority over the selected
            // adapter's own tailMediationAdjustmentFactor.
            tailMediationScoreAdjustmentFactor = scoreAdjustmentFactor ?: run {
                selectedAdapter.tailMediationAdjustmentFactor
            }

            logger().debug("Pre process added mediation data ${tailMediationPartner}, ${selectedAdapter.score}")
        }

        val requestContext = RequestContext(
            selectionContext = selectionContext,
            requestIndex = requestIndex,
            adUnit = adUnit,
            rtbContexts = rtbContexts,
            containsNativeAdapter = true,
            tailMediationPartner = tailMediationPartner,
            tailMediationScore = selectedAdapter.score,
            tailMediationAdjustmentFactor = tailMediationScoreAdjustmentFactor
        )

        adAdapter.storageCount = adStorage.getStorageSizeForAdapter(adAdapter)
        // A non-null filter means the request is tracked as filtered and the processor returns
        // STOPPED before the reporting metadata is written.
        adAdapter.getActiveAdapterFilter(requestContext)?.let {
            adAdapter.adAdapterCallbackDispatcher.trackAdRequestFiltered(adAdapter, it)
            logger().debug("${adAdapter.adProviderId} is filtered")
            return States.STOPPED
        }
        // requestIndex is zero-based, so index 2 is recorded as 3 providers requested.
        BugsnagReporting.addMetadataByAdType("numberOfAdProvidersRequestedFor", (requestIndex + 1), selectionContext.adType)
        BugsnagReporting.addMetadataByAdType("lastRequestedAdProviderFor", adAdapter.adNetworkName, selectionContext.adType)

        return States.ACTIVE
    }

    /**
     * The request is tracked with the adapter's current requestContext values, using
     * nonZeroTailMediationScore, before the base class does the load.
     */
    override fun process(activity: Activity): States {
        // log adapter requested with the tail mediation data
        adAdapter.adAdapterCallbackDispatcher.trackAdRequested(
            adAdapter,
            AdAdapterCallbackDispatcherParams(
                tailMediationPartner = adAdapter.requestContext?.tailMediationPartner,
                tailMediationScore = adAdapter.requestContext?.nonZeroTailMediationScore,
                tailMediationAdjustmentFactor = adAdapter.requestContext?.tailMediationAdjustmentFactor
            )
        )
        return super.process(activity)
    }

    override fun postProcess() {
        logger().debug("Post process - ${state}")
        // FAILED and TIMEOUT report loadError and then clean up. STOPPED and ACTIVE only clean up.
        // LOADED marks the result as stored and tracks it with creative, revenue and precision
        // data, and it does no cleanup. A null state does nothing.
        when (state) {
            States.FAILED, States.TIMEOUT -> {
                adAdapter.adAdapterCallbackDispatcher.trackAdLoadFailed(adAdapter, loadError, null)
                adAdapter.cleanup()
            }
            States.STOPPED,
            States.ACTIVE -> adAdapter.cleanup()
            States.LOADED -> {
                adAdapter.requestContext?.onAdResultStored()
                adAdapter.adAdapterCallbackDispatcher.trackAdLoaded(
                    adAdapter,
                    AdAdapterCallbackDispatcherParams(
                        tailMediationPartner = adAdapter.requestContext?.tailMediationPartner,
                        tailMediationCreativeId = adAdapter.requestContext?.tailMediationCreativeId,
                        tailMediationRevenue = adAdapter.requestContext?.tailMediationRevenue,
                        tailMediationPricePrecision = adAdapter.requestContext?.tailMediationPricePrecision
                    )
                )
            }
            null -> {}
        }
    }
}
