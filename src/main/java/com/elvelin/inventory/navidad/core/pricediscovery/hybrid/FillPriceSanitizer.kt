package com.elvelin.inventory.navidad.core.pricediscovery.hybrid

import com.elvelin.inventory.navidad.core.pricediscovery.AdCallResult
import com.elvelin.inventory.navidad.core.pricediscovery.toLogString
import com.elvelin.inventory.navidad.core.yieldoptimizer.YoLog
import java.math.BigDecimal

/** Substitution for a non-finite fill price (see [sanitizeFillPrice]). */
val SANITIZED_FILL_PRICE: BigDecimal = BigDecimal.valueOf(1_000_000_000L)

/**
 * Replaces an [AdCallResult.Fill] price whose double value is not finite with
 * [SANITIZED_FILL_PRICE] and logs the substitution under [logTag], leaving all other
 * results untouched.
 */
internal fun sanitizeFillPrice(result: AdCallResult, logTag: String): AdCallResult =
    if (result is AdCallResult.Fill && result.price?.toDouble()?.isFinite() == false) {
        YoLog.e(
            logTag,
            "update: non-finite fill price ${result.price.toLogString()} substituted with " +
                "${SANITIZED_FILL_PRICE.toLogString()}"
        )
        // Only the price is kept; any other data the Fill carried is not copied.
        AdCallResult.Fill(SANITIZED_FILL_PRICE)
    } else {
        result
    }
