/*
 * Wraps a subclass's selection run in lifecycle telemetry and ranks the stop conditions that have
 * fired. startSelection stores appServices and returns NO_ADAPTERS when given no adapters.
 * Otherwise it emits a started event that also stamps the start time, calls the overridable
 * startSelector, then emits a finished event with the elapsed seconds and the result's reason.
 * getActiveStopConditions emits its stopped event through the appServices that startSelection
 * stored, so before the first startSelection call that event is not sent.
 */
package com.elvelin.inventory.navidad.core.selection

import android.app.Activity

import com.elvelin.inventory.api.core.CreativeApi
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.adapters.rtb.RtbDataConsumerAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.common.AdSelectorResults
import com.elvelin.inventory.navidad.core.common.StopConditions
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.core.selection.conditions.StopCondition
import com.elvelin.inventory.navidad.core.selection.context.SelectionContext
import com.elvelin.inventory.navidad.core.selection.context.SelectorControllerContext
import com.elvelin.inventory.navidad.core.selection.processors.AdSelectorProcessor
import com.elvelin.inventory.navidad.core.storage.AdStorageController
import com.elvelin.inventory.navidad.logging.getLogMarker
import com.elvelin.inventory.navidad.logging.logger
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig

import java.util.concurrent.TimeUnit

abstract class BaseAdSelector constructor(
    val taskExecutorService: TaskExecutorService,
    selectorTimeoutSecs: Int,
) : AdSelector {
    /**
     * Converted once at construction, so 30 seconds becomes 30000 milliseconds.
     */
    override val selectorTimeoutMillis: Long = TimeUnit.SECONDS.toMillis(selectorTimeoutSecs.toLong())
    override val adSelectorId: String
        get() = adSelectorType.systemName

    var adStorageController: AdStorageController? = null

    /**
     * Zero means no run has started. sendAdSelectorStartedEvent sets it to the wall-clock time.
     */
    protected var selectorStartedTimestamp: Long = 0
    /**
     * Returns null until the start time is stamped. For example, a start at 1000 and a current
     * time of 4500 give 3500.
     */
    protected fun millisSinceSelectorStarted(): Long? {
        val startTime = selectorStartedTimestamp
        return if (startTime > 0) {
            System.currentTimeMillis() - startTime
        } else {
            null
        }
    }

    /**
     * Kept from the latest startSelection call, because getActiveStopConditions has no appServices
     * parameter of its own.
     */
    protected var appServices: AppServices? = null

    @Throws(InterruptedException::class)
    override fun startSelection(
        activity: Activity,
        adUnitConfig: NavidAdConfig.AdUnitConfig,
        adAdapters: List<AdAdapter>,
        stopConditions: List<StopCondition>,
        adSelectorProcessors: List<AdSelectorProcessor>?,
        adStorageController: AdStorageController,
        appServices: AppServices,
        selectorControllerContext: SelectorControllerContext
    ): AdSelectorResults? {
        this.appServices = appServices

        // An empty adapter list emits only the start-failed event. The start time is not stamped,
        // startSelector is not called and no finished event is sent.
        if (adAdapters.isEmpty()){
            sendAdSelectorStartFailedEvent(appServices,selectorControllerContext)
            return AdSelectorResults.NO_ADAPTERS
        }

        // Must run before startSelector because it stamps selectorStartedTimestamp, which the
        // finished event's duration depends on.
        sendAdSelectorStartedEvent(appServices,selectorControllerContext)

        val result = startSelector(
            activity,
            adAdapters,
            stopConditions,
            adStorageController,
            appServices,
            selectorControllerContext
        )

        // Sent even when the result is null, in which case the reason is null. An
        // InterruptedException thrown by startSelector propagates and skips this event.
        sendAdSelectorFinishedEvent(appServices,selectorControllerContext, result)

        return result
    }

    private fun sendAdSelectorStartFailedEvent(
        appServices: AppServices,
        selectorControllerContext: SelectorControllerContext
    ) {
        appServices.lifecycleTelemetry.emit(
            selectorLifecycleEvent(
                eventName = "int-selector-start-failed",
                reportType = selectorControllerContext.adUnit,
                selectionId = selectorControllerContext.selectionId,
                adSelectorId = adSelectorId,
                errorMessage = AdSelectorResults.NO_ADAPTERS.reason
            )
        )
        // Exit log for the NO_ADAPTERS path, which returns straight after this event.
        logger().debug("startSelection(AdSelectorResults - NO_ADAPTERS) - Exit")
    }

    private fun sendAdSelectorStartedEvent(
        appServices: AppServices,
        selectorControllerContext: SelectorControllerContext
    ) {
        selectorStartedTimestamp = System.currentTimeMillis()
        appServices.lifecycleTelemetry.emit(
            selectorLifecycleEvent(
                eventName = "int-selector-started",
                reportType = selectorControllerContext.adUnit,
                selectionId = selectorControllerContext.selectionId,
                adSelectorId = adSelectorId,
            )
        )
    }

    private fun sendAdSelectorFinishedEvent(
        appServices: AppServices,
        selectorControllerContext: SelectorControllerContext,
        selectionResult: AdSelectorResults?
    ) {
        // The duration is truncated to whole seconds, so 3500 ms is reported as 3. It is null if
        // the start was never stamped.
        appServices.lifecycleTelemetry.emit(
            selectorLifecycleEvent(
                eventName = "int-selector-finished",
                reportType = selectorControllerContext.adUnit,
                selectionId = selectorControllerContext.selectionId,
                adSelectorId = adSelectorId,
                selectorDurationSecs = millisSinceSelectorStarted()?.let(TimeUnit.MILLISECONDS::toSeconds),
                reason = selectionResult?.reason
            )
        )
        logger().debug("startSelection(AdSelectorResults - ${selectionResult?.name}) - Exit")
    }

    /**
     * Reports only the first entry of the ranked list. That is the last-listed filled condition if
     * any were filled, otherwise the first unfilled one. first() needs a non-empty list, which
     * getActiveStopConditions ensures before calling.
     */
    private fun sendAdSelectorStoppedEvent(selectionContext: SelectionContext, activeStopConditions: List<StopCondition>) {
        appServices?.lifecycleTelemetry?.emit(
            selectorLifecycleEvent(
                eventName = "int-selector-stopped",
                reportType = selectionContext.selectorControllerContext.adUnit,
                selectionId = selectionContext.selectionId,
                adSelectorId = adSelectorType.systemName,
                resultFilled = activeStopConditions.first().name.id
            )
        )
    }

    /**
     * The default returns null, which startSelection reports as a finished run with a null reason.
     * Subclasses override this to do the selection.
     */
    @Throws(InterruptedException::class)
    open fun startSelector(
        activity: Activity,
        adAdapters: List<AdAdapter>,
        stopConditions: List<StopCondition>,
        adStorageController: AdStorageController,
        appServices: AppServices,
        selectorControllerContext: SelectorControllerContext
    ): AdSelectorResults? = null

    override fun getActiveStopConditions(
        selectionContext: SelectionContext,
        stopConditions: List<StopCondition>
    ): List<StopCondition> {
        // The sequence is lazy. The isStopped checks and logging run once per condition, only when
        // partition consumes it.
        val allStopConditions = stopConditions.asSequence().filter { condition ->
            condition.isStopped(selectionContext)
        }.onEach { stopCondition ->
            logStopCondition(selectionContext, stopCondition.name)
        }

        // Conditions stopped with fill come first, in reverse order, followed by the rest
        val (stoppedWithFilled, stoppedWithoutFilled) = allStopConditions.partition { it.isStoppedWithFill }
        // For stopped conditions A (filled), B (unfilled) and C (filled), in that order, the
        // result is [C, A, B].
        val conditions = stoppedWithFilled.reversed() + stoppedWithoutFilled
        return when {
            // True exactly when the combined list is non-empty. The stopped event is emitted only
            // in that case.
            stoppedWithFilled.isNotEmpty() || stoppedWithoutFilled.isNotEmpty() -> {
                sendAdSelectorStoppedEvent(selectionContext, conditions)
                conditions
            }
            else -> {
                logger().debug("No stop condition met")
                listOf()
            }
        }
    }

    private fun logStopCondition(
        selectionContext: SelectionContext,
        stopCondition: StopConditions
    ) {
        logger().info(
            getLogMarker(selectionContext.selectorControllerContext.adUnit.type),
            "Stop condition: $stopCondition"
        )
    }

    /**
     * Only RtbDataConsumerAdapter instances contribute, and adapters with null creativeApis are
     * skipped. When several share a networkId, the first in adapter order is kept.
     */
    fun getBidderCreativeSupportApis(adAdapters: List<AdAdapter>): List<CreativeApi> {
        return adAdapters
            .filterIsInstance<RtbDataConsumerAdapter>()
            .mapNotNull { it.creativeApis }
            .distinctBy { it.networkId }
    }
}
