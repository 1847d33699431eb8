/*
 * Holds no-fill tuning: two no-fill counts and an epsilon amount, each defaulting to a companion
 * constant. Validation runs in init, so both construction and copy throw IllegalArgumentException
 * on a count below 1 or a negative epsilon.
 */
package com.elvelin.inventory.navidad.core.yieldoptimizer.cacher

import java.math.BigDecimal

/**
 * Tuning for no-fill handling.
 *
 * Invalid values are rejected on construction:
 * - [sleepAfterNoFillsEpsilon] / [sleepAfterNoFillsGeneric] — must be >= 1.
 * - [epsilon] — must be >= 0.
 */
internal data class NoFillConfig(
    val sleepAfterNoFillsEpsilon: Int = DEFAULT_SLEEP_AFTER_NO_FILLS_EPSILON,
    val epsilon: BigDecimal = DEFAULT_EPSILON,
    val sleepAfterNoFillsGeneric: Int = DEFAULT_SLEEP_AFTER_NO_FILLS_GENERIC,
) {
    init {
        require(sleepAfterNoFillsEpsilon >= 1) { "sleepAfterNoFillsEpsilon must be >= 1" }
        require(sleepAfterNoFillsGeneric >= 1) { "sleepAfterNoFillsGeneric must be >= 1" }
        // signum ignores scale, so 0 and 0.00 pass while -0.01 fails.
        require(epsilon.signum() >= 0) { "epsilon must be >= 0" }
    }

    companion object {
        const val DEFAULT_SLEEP_AFTER_NO_FILLS_EPSILON: Int = 3

        /**
         * Built from a string so the value is exactly 0.01.
         */
        val DEFAULT_EPSILON: BigDecimal = BigDecimal("0.01")

        const val DEFAULT_SLEEP_AFTER_NO_FILLS_GENERIC: Int = 10
    }
}
