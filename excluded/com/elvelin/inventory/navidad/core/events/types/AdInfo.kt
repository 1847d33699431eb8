package com.elvelin.inventory.navidad.core.events.types

import com.elvelin.felis.base.logger.internal
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.core.adapters.BaseAdAdapter
import com.elvelin.inventory.navidad.core.adapters.dispatcher.adapterLifecycleEvent
import com.elvelin.sirius.api.AdInfo
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import timber.log.Timber

val modularAdTypes: List<AdTypes> =
    listOf(AdTypes.BANNER, AdTypes.MREC, AdTypes.NATIVE)

/**
 * Waits for the adapter's revenue data (or a fixed delay when there is no request context),
 * emits the ad revenue event when revenue is available and then posts the ad info on the
 * main thread.
 */
fun dispatchWithWait(
    appServices: AppServices,
    adAdapter: BaseAdAdapter,
    postAdInfoEvent: (AdInfo) -> Unit,
) {
    val scope = appServices.taskExecutorService.scope

    scope.launch {
        // Wait for extras being ready
        if (adAdapter.requestContext == null) {
            // With no request context there is nothing to wait on, so a fixed 2.7 s delay stands
            // in, just under the 3 s cap used otherwise.
            delay(2700)
        } else {
            // The timeout yields null instead of throwing, so the ad info is still posted after 3
            // s when revenue never arrives.
            withTimeoutOrNull(3000) {
                // happy path, wait for 3 seconds at most
                adAdapter.requestContext!!.revenue.filterNotNull().first()
            }
        }

        // Read again after waiting, since the context may have changed during the delay.
        val requestContext = adAdapter.requestContext
        if (requestContext == null) {
            logger().w("AdInfo - dispatchWithWait() - RequestContext is missing!")
        }
        if (requestContext?.extraParams == null) {
            logger().w("AdInfo - dispatchWithWait() - Revenue params are missing!")
        }
        val adInfo = adAdapter.adInfo
        if (requestContext != null && adInfo.adImpressionValue != null) {
            appServices.lifecycleTelemetry.emit(
                event = adapterLifecycleEvent(
                    event = "adp-ad-revenue",
                    adapter = adAdapter,
                    containsRevenue = true,
                )
            )
        } else {
            logger().e("No revenue data, skipping ad revenue event!")
        }
        // Runs whether or not the revenue event was emitted.
        appServices.taskExecutorService.executeTaskOnMainThread {
            postAdInfoEvent(adInfo)
        }
    }
}

private fun logger(): Timber.Tree = Timber.internal("ad-info")
