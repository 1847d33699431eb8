package com.elvelin.inventory.navidad.core.yieldoptimizer.cacher

import java.math.BigDecimal
import java.math.RoundingMode

object AdPriceRounding {
    private const val CENT_SCALE = 2
    /**
     * Ordered by ascending upper bound; the first bound above the price picks the step, and prices
     * from 50 up use step 10. Examples: 0.97 → 19.4 steps of 0.05 → 19 → 0.95; 3.27 → 32.7 steps
     * of 0.10 → 33 → 3.30; 12.30 → 24.6 steps of 0.50 → 25 → 12.50.
     */
    private val LADDER: List<Pair<BigDecimal, BigDecimal>> = listOf(
        BigDecimal("1") to BigDecimal("0.05"),
        BigDecimal("5") to BigDecimal("0.10"),
        BigDecimal("10") to BigDecimal("0.50"),
        BigDecimal("20") to BigDecimal("1"),
        BigDecimal("50") to BigDecimal("5"),
    )
    private val STEP_ABOVE_LADDER = BigDecimal("10")

    /**
     * Rounds [price] for the request and decides whether the call is dropped.
     *
     * @param price raw price pick for this adapter.
     * @param floorPrice configured floor; a positive floor selects cent
     *   rounding, otherwise price-point rounding.
     * @param threshold cutoff; when non-null and [price] is below it, the
     *   result is marked below threshold with a zero price.
     * @return [RequestPrice] with the rounded price, the same price as loader
     *   floor when it is positive, and whether it fell below [threshold].
     */
    fun resolveRequestPrice(
        price: BigDecimal,
        floorPrice: BigDecimal,
        threshold: BigDecimal?,
    ): RequestPrice {
        // The raw price is compared before rounding, so a price just under the threshold is
        // dropped even if it would round up past it.
        if (threshold != null && price < threshold) {
            return RequestPrice(
                requestedPrice = BigDecimal.ZERO,
                floorForLoader = null,
                belowThreshold = true,
            )
        }
        val roundedRequestedPrice = roundForFloor(price, floorPrice)
        // A price that rounds to zero gets no loader floor. Example: 0.02 with price-point
        // rounding gives 0.4 steps, which rounds to 0 and yields 0.00, so floorForLoader is null.
        val floorForLoader = roundedRequestedPrice.takeIf { it.signum() > 0 }
        return RequestPrice(
            requestedPrice = roundedRequestedPrice,
            floorForLoader = floorForLoader,
            belowThreshold = false,
        )
    }

    /**
     * signum ignores scale, so a floor of 0.00 selects price-point rounding.
     */
    fun roundForFloor(price: BigDecimal, floorPrice: BigDecimal): BigDecimal =
        if (floorPrice.signum() > 0) roundToCent(price) else roundToPricePoint(price)

    fun roundToCent(price: BigDecimal): BigDecimal =
        price.setScale(CENT_SCALE, RoundingMode.HALF_UP)

    fun roundToPricePoint(price: BigDecimal): BigDecimal {
        val step = stepFor(price)
        // Dividing to scale 0 with HALF_UP snaps the price to the nearest whole multiple of step.
        return price.divide(step, 0, RoundingMode.HALF_UP)
            .multiply(step)
            .setScale(CENT_SCALE, RoundingMode.HALF_UP)
    }

    private fun stepFor(price: BigDecimal): BigDecimal =
        LADDER.firstOrNull { price < it.first }?.second ?: STEP_ABOVE_LADDER

    /**
     * Outcome of [resolveRequestPrice].
     *
     * @property requestedPrice price after cent / price-point rounding.
     * @property floorForLoader the rounded price when it is positive, else `null`.
     * @property belowThreshold `true` when the price fell below the threshold.
     */
    data class RequestPrice(
        val requestedPrice: BigDecimal,
        val floorForLoader: BigDecimal?,
        val belowThreshold: Boolean,
    )
}
