/*
 * Runs one selection round in which COMMON processors, and HB_RENDERER processors with the single
 * network name checked in isSdkComparable, are posted as soon as they load. Any other HB_RENDERER
 * that loads is held in preCachedProcessor, but only while no ad is already held. Before each
 * comparable processor loads, loadProcessor compares the held ad's effective price with that
 * processor's price. If the held ad's price is at least as high, the held ad is posted and the
 * processor is skipped. At the end of the round, a still-held ad is posted only when storage
 * reports zero READY results, and the field is cleared either way.
 */
package com.elvelin.inventory.navidad.core.selection

import android.app.Activity

import com.elvelin.inventory.navidad.adapters.rtb.RtbAdAdapter
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbNotificationHandler
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbNotificationReason
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.core.selection.conditions.StopCondition
import com.elvelin.inventory.navidad.core.selection.context.SelectionContext
import com.elvelin.inventory.navidad.core.selection.context.SelectorControllerContext
import com.elvelin.inventory.navidad.core.selection.processors.AdSelectorProcessor
import com.elvelin.inventory.navidad.core.storage.AdStorageController
import com.elvelin.inventory.navidad.core.storage.AdUnitResultStates
import com.elvelin.inventory.navidad.logging.logger

class BaseOptimizedHybridMediation01AdSelector(
    hbLoaderAdStorage: AdStorageController,
    taskExecutorService: TaskExecutorService?,
    selectorTimeoutSecs: Int,
    private val notificationHandler: RtbNotificationHandler
) : BaseHybridMediation01AdSelector(
    hbLoaderAdStorage,
    null,
    taskExecutorService,
    selectorTimeoutSecs,
    RtbSelectorUtil(),
    rtbNotificationHandler = notificationHandler
) {
    /**
     * Held HB_RENDERER processor. It is set only while empty, and it is released either by the
     * price check in loadProcessor or at the end of the round.
     */
    private var preCachedProcessor: AdSelectorProcessor? = null
    /**
     * Passed to load as the index. It is advanced only for results that are not STOPPED and is
     * reset to zero each round.
     */
    private var eventRequestIndex: Int = 0

    override fun getAdSelectorType(): AdSelectors {
        return AdSelectors.OPTIMIZED_HYBRID_MEDIATION_01
    }

    @Throws(InterruptedException::class)
    override fun iterateProcessors(
        processors: List<AdSelectorProcessor>,
        adAdapters: List<AdAdapter>,
        activity: Activity,
        selectionContext: SelectionContext,
        selectorControllerContext: SelectorControllerContext,
        stopConditions: List<StopCondition>
    ): MutableList<StopCondition> {
        // The clearing price starts at 0.0 each round, before prepareProcessor or anything else
        // sets it.
        setClearingPrice(0.0)
        eventRequestIndex = 0

        val list = super.iterateProcessors(
            processors,
            adAdapters,
            activity,
            selectionContext,
            selectorControllerContext,
            stopConditions
        )

        // A held ad is posted only when storage reports exactly zero READY results. If
        // adStorageController is null, the count is null, which is not 0, so nothing is posted.
        // The field is cleared in every case.
        if (list.isEmpty() || (preCachedProcessor != null)) {
            val count = adStorageController?.getAdResultCount(AdUnitResultStates.READY)
            if (count == 0) loadPrecached()
        }

        preCachedProcessor = null
        return list
    }

    @Throws(InterruptedException::class)
    override fun loadProcessor(
        processor: AdSelectorProcessor,
        adAdapters: List<AdAdapter>,
        selectionContext: SelectionContext,
        selectorControllerContext: SelectorControllerContext,
        activity: Activity,
        lastProcessor: AdSelectorProcessor?
    ) {
        // A cached renderer whose adjusted price is at least this SDK's eCPM wins without loading the SDK
        if (!(isSdkComparable(processor) && rtpHigherThenEcpm(processor))) {
            prepareProcessor(processor, adAdapters, activity)

            val state = processor.load(
                selectionContext = selectionContext,
                selectorControllerContext = selectorControllerContext,
                activity = activity,
                index = eventRequestIndex,
                cachedBids = getCachedTokensForAdapter(selectorControllerContext, processor),
                null,
                null,
                null,
            )

            resolveProcessorState(processor, state, lastProcessor)
        } else {
            // This processor is never loaded or resolved, so the request index does not advance
            // for it. The held renderer is posted once and then released.
            loadPrecached()
            preCachedProcessor = null
        }
    }

    /**
     * Only COMMON processors and HB_RENDERER processors with this one network name are compared
     * against the held ad. The same name check makes resolveProcessorState post such renderers as
     * soon as they load.
     */
    private fun isSdkComparable(processor: AdSelectorProcessor): Boolean {
        return when (processor.type) {
            AdSelectorProcessor.Types.COMMON -> true
            AdSelectorProcessor.Types.HB_RENDERER -> processor.adAdapter.adNetworkName == "google_ad_manager"
            else -> false
        }
    }

    /**
     * Returns false when no ad is held. Example: a held score of 2.0 with a factor of 0.9 gives
     * 1.8, and a processor score of 2.0 with a null factor gives 2.0. Since 1.8 >= 2.0 is false,
     * the processor still loads.
     */
    private fun rtpHigherThenEcpm(processor: AdSelectorProcessor): Boolean {
        return preCachedProcessor?.adAdapter?.let { cachedAdAdapter ->
            val rtpEffectivePrice = effectivePrice(cachedAdAdapter)
            val ecpmEffectivePrice = effectivePrice(processor.adAdapter)

            logger().debug(
                "OHM: [${preCachedProcessor?.adUnit?.type?.name}] - Cached Renderer = " +
                        "${cachedAdAdapter.adProviderId}, RTP = ${cachedAdAdapter.score}, " +
                        "AF_rtp = ${cachedAdAdapter.adjustmentFactor}; " +
                        "SDK = ${processor.adAdapter.adProviderId}, ECPM = ${processor.adAdapter.score}" +
                        ",AF_ecpm = ${processor.adAdapter.adjustmentFactor} ---> " +
                        "$rtpEffectivePrice (RTP) >= $ecpmEffectivePrice (ECPM) -> ${rtpEffectivePrice >= ecpmEffectivePrice}"
            )
            return rtpEffectivePrice >= ecpmEffectivePrice
        } ?: false
    }

    /**
     * RTB loaders get creative APIs gathered from all adapters and have their tokens preloaded
     * within a timeout. Other processors set the clearing price to their own score, which
     * overwrites the current price rather than raising it.
     */
    @Throws(InterruptedException::class)
    private fun prepareProcessor(
        processor: AdSelectorProcessor,
        adAdapters: List<AdAdapter>,
        activity: Activity
    ) {
        if (processor.type == AdSelectorProcessor.Types.HB_LOADER && processor.adAdapter is RtbAdAdapter) {
            processor.setCreativeApis(getBidderCreativeSupportApis(adAdapters))
            preloadHBTokensWithTimeout(activity, processor, adAdapters)
        } else {
            setClearingPrice(processor.adAdapter.score)
        }
    }

    override fun resolveProcessorState(
        processor: AdSelectorProcessor,
        processorState: AdSelectorProcessor.States,
        lastProcessor: AdSelectorProcessor?
    ) {
        if (processorState != AdSelectorProcessor.States.STOPPED) {
            eventRequestIndex++
        }

        // Only LOADED results act here, and types other than COMMON and HB_RENDERER, such as
        // HB_LOADER or TAIL_MEDIATION, do nothing.
        if (processorState == AdSelectorProcessor.States.LOADED) {
            when (processor.type) {
                AdSelectorProcessor.Types.COMMON -> {
                    processor.postLoaded()
                }

                AdSelectorProcessor.Types.HB_RENDERER -> {
                    // Renderers on the compared network are posted at once. Others are held only
                    // if nothing is held yet, so while one is held, later ones that load are
                    // neither held nor posted here.
                    if (processor.adAdapter.adNetworkName == "google_ad_manager") {
                        processor.postLoaded()
                    } else if (preCachedProcessor == null) {
                        logger().debug("OHM: [${processor.adUnit.type.name}] - Caching ${processor.adAdapter.adProviderId}")
                        preCachedProcessor = processor
                    }
                }

                else -> {}
            }
        }
    }

    /**
     * Posts the held processor and sends a LOAD notification with its rtbContexts, using an empty
     * list when the request context is null, and its provider id as the bidder. Callers clear the
     * field afterwards.
     */
    private fun loadPrecached() {
        preCachedProcessor?.let { processor ->
            logger().debug("OHM: [${processor.adUnit.type.name}] - Precached Renderer Loaded - ${processor.adAdapter.adProviderId}")
            processor.postLoaded()
            notificationHandler.invokeNotification(
                RtbNotificationReason.LOAD,
                processor.adAdapter.requestContext?.rtbContexts ?: emptyList(),
                adSelectorId,
                bidderId = processor.adAdapter.adProviderId
            )
        }
    }

    // Score weighted by the adapter's adjustment factor
    private fun effectivePrice(ad: AdAdapter): Double = (ad.score ?: 0.0) * (ad.adjustmentFactor ?: 1.0)
}
