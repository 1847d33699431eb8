package com.elvelin.inventory.navidad.core.pricediscovery

import java.math.BigDecimal
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.seconds

/**
 * One configured way of asking the ad network for an ad: its id, how it is priced, how long a
 * load may take and how long a loaded ad stays usable.
 */
class AdCall(
    val id: String,
    val callType: AdCallType,
    val loadTimeout: Duration = DEFAULT_AD_CALL_TIMEOUT,
    val maxAge: Duration = DEFAULT_MAX_AGE,
) {
    override fun toString(): String = "AdCall(id=$id, callType=$callType)"

    companion object {
        val DEFAULT_AD_CALL_TIMEOUT = 30.seconds
        val DEFAULT_MAX_AGE = 1.hours
    }
}

sealed class AdCallType {
    /** Priced by the network per request: offered the calculated price. */
    object Dynamic : AdCallType() {
        override fun toString() = "Dynamic"
    }

    /** Priced by the AdMob mediation itself. */
    object AdMobPro : AdCallType() {
        override fun toString() = "AdMobPro"
    }

    /** A fixed floor price. */
    data class Fixed(val floorPrice: BigDecimal) : AdCallType()
}

sealed class AdCallResult {
    /** The call filled; [price] is what the network reported, if it did. */
    data class Fill(val price: BigDecimal?) : AdCallResult()
}
