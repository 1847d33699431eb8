/*
 * Runs one selection round over the processors in order. The first COMMON or HB_RENDERER ad that
 * loads and is not offline is held back in preCachedProcessor instead of being posted at once.
 * While an ad is held, loadProcessor skips every processor except TAIL_MEDIATION ones. If a tail
 * ad loads, it is posted and the held ad is cleaned up; if the tail fails, times out or stays
 * active, the held ad is posted instead. When the base iteration returns, any ad still held is
 * posted and the field is cleared, so nothing carries over into the next round.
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
import com.elvelin.inventory.navidad.logging.logger

@Suppress("unused")
class BaseDynamicMediation01AdSelector(
    hbLoaderAdStorage: AdStorageController,
    taskExecutorService: TaskExecutorService?,
    selectorTimeoutSecs: Int,
    private val notificationHandler: RtbNotificationHandler,
) : BaseHybridMediation01AdSelector(
    hbLoaderAdStorage,
    null,
    taskExecutorService,
    selectorTimeoutSecs,
    RtbSelectorUtil(),
    rtbNotificationHandler = notificationHandler
) {
    /**
     * Loaded processor held back from posting. It is set in handleCommonOrRenderer, cleared once
     * it is posted or replaced by a tail ad, and always cleared at the end of iterateProcessors.
     */
    private var preCachedProcessor: AdSelectorProcessor? = null
    /**
     * Passed as the load index and advanced only for processors that weren't STOPPED, so filtered
     * processors don't use up an index. It restarts at zero for every selection round.
     */
    private var eventRequestIndex: Int = 0

    override fun getAdSelectorType(): AdSelectors {
        return AdSelectors.DYNAMIC_MEDIATION_01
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
        eventRequestIndex = 0
        val list = super.iterateProcessors(
            processors,
            adAdapters,
            activity,
            selectionContext,
            selectorControllerContext,
            stopConditions
        )

        // loadPrecached does nothing when no ad is held, so this step only posts an ad that no
        // later processor posted or replaced. Clearing the field afterwards keeps a held ad from
        // leaking into the next round.
        if (list.isEmpty() || (preCachedProcessor != null)) {
            loadPrecached()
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
        // RTB loaders get creative APIs gathered from all adapters and have their tokens preloaded
        // within a timeout. Every other processor first sets the clearing price to its own score,
        // replacing the current price rather than raising it.
        if (processor.type == AdSelectorProcessor.Types.HB_LOADER && processor.adAdapter is RtbAdAdapter) {
            processor.setCreativeApis(getBidderCreativeSupportApis(adAdapters))
            preloadHBTokensWithTimeout(activity, processor, adAdapters)
        } else {
            setClearingPrice(processor.adAdapter.score)
        }

        // While a loaded ad is held back, only tail mediation still gets a chance to load
        if (preCachedProcessor != null && isNotTailMediation(processor.type)) {
            logger().debug("Processor ${processor.adAdapter.adProviderId} load skipped because we have one pre cached")
        } else {
            // The held processor, if any, is handed to load along with the current request index
            // and this processor's cached bids.
            val state = processor.load(
                selectionContext = selectionContext,
                selectorControllerContext = selectorControllerContext,
                activity = activity,
                index = eventRequestIndex,
                cachedBids = getCachedTokensForAdapter(selectorControllerContext, processor),
                preCachedProcessor,
                null,
                null,
            )

            resolveProcessorState(processor, state, lastProcessor)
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

        // HB_LOADER results are only logged, and types outside the listed ones fall to the else
        // branch without changing any state.
        when (processor.type) {
            AdSelectorProcessor.Types.COMMON,
            AdSelectorProcessor.Types.HB_RENDERER -> {
                handleCommonOrRenderer(processorState, processor, lastProcessor)
            }

            AdSelectorProcessor.Types.HB_LOADER -> {
                logger().debug("Processor hb load")
            }

            AdSelectorProcessor.Types.TAIL_MEDIATION -> {
                handleTailMediation(processorState, processor)
            }

            else -> {
                logger().debug("Unsupported processor type: ${processor.type}!")
            }
        }
    }

    private fun handleTailMediation(
        processorState: AdSelectorProcessor.States,
        processor: AdSelectorProcessor
    ) {
        when (processorState) {
            // A tail that did not deliver falls back to the held ad. The ad is posted and the
            // reference is dropped, so iterateProcessors will not post it a second time.
            AdSelectorProcessor.States.FAILED,
            AdSelectorProcessor.States.TIMEOUT,
            AdSelectorProcessor.States.ACTIVE -> {
                loadPrecached()
                preCachedProcessor = null
                logger().debug("Processor pre cache used")
            }

            // A loaded tail wins. The clearing price may rise to its score, the tail is posted,
            // and the held ad is cleaned up instead of posted.
            AdSelectorProcessor.States.LOADED -> {
                updateClearingPrice(processor)
                processor.postLoaded()
                preCachedProcessor?.cleanUp()
                preCachedProcessor = null
            }

            AdSelectorProcessor.States.STOPPED -> {
                logger().debug("Processor filtered")
            }
        }
    }

    private fun handleCommonOrRenderer(
        processorState: AdSelectorProcessor.States,
        processor: AdSelectorProcessor,
        lastProcessor: AdSelectorProcessor?
    ) {
        // Only LOADED matters here, so FAILED, TIMEOUT, ACTIVE and STOPPED results leave the held
        // ad unchanged.
        if (processorState == AdSelectorProcessor.States.LOADED) {
            updateClearingPrice(processor)

            // Offline ads are posted at once and are never held.
            if (processor.adAdapter.isOfflineAd) {
                processor.postLoaded()
            } else {
                preCachedProcessor = processor

                // When the processor that just loaded is also the last one and is not tail
                // mediation, there is nothing left to wait for, so the held ad is posted at once.
                // A null lastProcessor counts as not tail, but it can never equal processor.
                if (isNotTailMediation(lastProcessor?.type) && lastProcessor == processor) {
                    loadPrecached()
                    preCachedProcessor = null
                }
            }
        }
    }

    /**
     * Only ever raises the clearing price; a null score or a null clearing price counts as 0.0.
     * For example, with a clearing price of 1.5, a score of 2.0 gives 2.0, while a score of 1.0
     * leaves 1.5.
     */
    private fun updateClearingPrice(processor: AdSelectorProcessor) {
        val processorScore = processor.adAdapter.score?.toDouble() ?: 0.0
        val clearedPrice = clearingPrice?.toDouble() ?: 0.0
        if (processorScore > clearedPrice) {
            setClearingPrice(processorScore)
        }
    }

    /**
     * Posts the held processor and sends a LOAD notification with its rtbContexts, using an empty
     * list when the request context is null, and its provider id as the bidder. The field is not
     * cleared here; callers do that.
     */
    private fun loadPrecached() {
        preCachedProcessor?.let { cachedProcessor ->
            cachedProcessor.postLoaded()
            notificationHandler.invokeNotification(
                RtbNotificationReason.LOAD,
                cachedProcessor.adAdapter.requestContext?.rtbContexts ?: emptyList(),
                adSelectorId,
                bidderId = cachedProcessor.adAdapter.adProviderId
            )
        }
    }

    /**
     * A null type also counts as not tail mediation.
     */
    private fun isNotTailMediation(type: AdSelectorProcessor.Types?): Boolean {
        return type != AdSelectorProcessor.Types.TAIL_MEDIATION
    }
}
