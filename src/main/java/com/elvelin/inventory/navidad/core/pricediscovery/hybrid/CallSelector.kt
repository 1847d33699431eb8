package com.elvelin.inventory.navidad.core.pricediscovery.hybrid

import com.elvelin.inventory.navidad.core.pricediscovery.AdCall
import com.elvelin.inventory.navidad.core.pricediscovery.AdCallType
import com.elvelin.inventory.navidad.core.pricediscovery.PriceDiscoveryContext
import com.elvelin.inventory.navidad.core.pricediscovery.toLogString
import com.elvelin.inventory.navidad.core.yieldoptimizer.YoLog
import java.math.BigDecimal

/**
 * Rule-based [AdCall] selection for a calculated price.
 *
 * The rules are applied in order:
 *
 * **(Rule 1)** a fixed call whose floor lies within `sP · calcPrice` of the calc price;
 * the closest floor wins, the lower floor breaks a tie.
 *
 * **(Rule 2)** a fixed call with `(1 − sPW) · calcPrice ≤ floorPrice ≤ calcPrice`;
 * the highest floor wins.
 *
 * **(Rule 3)** a random dynamic call, offered the calc price.
 *
 * **(Rule 4)** the fixed call with the highest floor not above the calc price.
 *
 * **(Rule 5)** only if no call is active: the fixed call with the cheapest floor above the calc price.
 *
 * @param snapPercent `sP (rule 1)`, clamped to `[0, 1]`.
 *
 * @param snapPercentWide `sPW (rule 2)`, clamped to `[sP, 1]`.
 */
internal class CallSelector(
    snapPercent: Double,
    snapPercentWide: Double,
) {
    /** Half-width of the rule 1 window, relative to the calc price. */
    val snapPercent = clamp(snapPercent, 0.0, "sP")

    /** Width of the rule 2 window below the calc price, relative to the calc price. */
    val snapPercentWide = clamp(snapPercentWide, this.snapPercent, "sPW")

    /**
     * For example, sP = 0.1 and calcPrice = 2.00 give a rule 1 window of 0.20, so floors 1.80 to
     * 2.20 qualify.
     */
    private val snapMultiplier: BigDecimal = this.snapPercent.toBigDecimal()
    /**
     * For example, sPW = 0.25 gives 0.75, so at calcPrice = 2.00 rule 2 accepts floors 1.50 to
     * 2.00.
     */
    private val wideRemainder: BigDecimal = BigDecimal.ONE - this.snapPercentWide.toBigDecimal()

    /**
     * Selects the [AdCall] to run next, applying the rules above in order,
     * with a fresh [NoFillHistory].
     *
     * @return the chosen call,
     *   together with the price to offer it,
     * or `null` when no acceptable call exists.
     */
    fun select(context: PriceDiscoveryContext, calcPrice: BigDecimal): Pair<AdCall, BigDecimal>? =
        selectWithHistory(context, calcPrice, NoFillHistory(0))

    /**
     * [select] with the given no-fill [history], used by [stepPastTried]
     * to skip floors that were already tried.
     *
     * @param history the prices tried since the last fill
     */
    fun selectWithHistory(
        context: PriceDiscoveryContext,
        calcPrice: BigDecimal,
        history: NoFillHistory,
    ): Pair<AdCall, BigDecimal>? {
        val fixed = collectFixedCandidates(context)
        // Taken before any rule runs; it only gates rule 5.
        val cold = !context.anyActiveCalls()

        ruleClosestInWindow(fixed, calcPrice)?.let { hit ->
            return serveFixed(fixed, history, Rule.NARROW_WINDOW, hit)
        }

        // Because sPW ≥ sP, this window reaches at least as far down as rule 1's, but never above
        // calcPrice.
        ruleHighestInWideWindow(fixed, calcPrice)?.let { hit ->
            return serveFixed(fixed, history, Rule.WIDE_WINDOW, hit)
        }

        // Rule 3: a dynamic call is offered the calc price itself.
        context.getRandomDynamicCall()?.let { dynamicCall ->
            logInternal("rule 3: calcPrice=${calcPrice.toLogString()} -> dynamic call '${dynamicCall.id}'")
            // A dynamic call skips history: no step-down and nothing recorded. Ranking it before
            // rule 4 means any dynamic call beats a fixed floor outside both windows.
            return dynamicCall to calcPrice
        }

        ruleHighestBelow(fixed, calcPrice)?.let { hit ->
            return serveFixed(fixed, history, Rule.HIGHEST_BELOW, hit)
        }

        // Reach up only if no call is active.
        if (cold) {
            // Offering a floor above the calc price is allowed only when nothing is active.
            ruleCheapestAbove(fixed, calcPrice)?.let { hit ->
                return serveFixed(fixed, history, Rule.COLD_REACH_UP, hit)
            }
        }

        logInternal("no acceptable call for calcPrice=${calcPrice.toLogString()} (cold=$cold)")
        return null
    }

    /**
     * The fixed [AdCall]'s of the context's pool, paired with their floor prices.
     * A negative floor is logged but kept.
     */
    private fun collectFixedCandidates(context: PriceDiscoveryContext): List<Pair<AdCall, BigDecimal>> =
        context.getPoolAdCalls().mapNotNull { adCall ->
            val fixed = adCall.callType as? AdCallType.Fixed ?: return@mapNotNull null
            // A negative floor is still a candidate, and it satisfies rule 4 for any non-negative
            // calc price.
            if (fixed.floorPrice.signum() < 0) {
                logInternalE(
                    "fixed slot '${adCall.id}' has a negative floorPrice=${fixed.floorPrice.toLogString()}"
                )
            }
            adCall to fixed.floorPrice
        }

    /**
     * [Rule.NARROW_WINDOW].
     *
     * The call whose floor is closest to the calc price wins; the lower floor breaks a tie.
     */
    private fun ruleClosestInWindow(
        fixed: List<Pair<AdCall, BigDecimal>>,
        calcPrice: BigDecimal,
    ): Pair<AdCall, BigDecimal>? {
        val snapWindow = calcPrice * snapMultiplier
        // For example, at calcPrice 2.00, floors 1.90 and 2.10 are both 0.10 away, so 1.90 wins.
        val tiebreak = compareBy<Pair<AdCall, BigDecimal>>(
            { (_, floorPrice) -> (floorPrice - calcPrice).abs() },
            { (_, floorPrice) -> floorPrice }
        )

        return fixed
            .filter { (_, floorPrice) -> (floorPrice - calcPrice).abs() <= snapWindow }
            .minWithOrNull(tiebreak)
    }

    /**
     * [Rule.WIDE_WINDOW].
     *
     * The call with the highest floor inside the wide window below the calc price.
     */
    private fun ruleHighestInWideWindow(
        fixed: List<Pair<AdCall, BigDecimal>>,
        calcPrice: BigDecimal,
    ): Pair<AdCall, BigDecimal>? {
        val shallowWindow = calcPrice * wideRemainder

        return fixed
            .filter { (_, floorPrice) -> floorPrice <= calcPrice && floorPrice >= shallowWindow }
            .maxWithOrNull(compareBy { (_, floorPrice) -> floorPrice })
    }

    /**
     * [Rule.HIGHEST_BELOW].
     *
     * The call with the highest floor price not above the calc price.
     */
    private fun ruleHighestBelow(
        fixed: List<Pair<AdCall, BigDecimal>>,
        calcPrice: BigDecimal,
    ): Pair<AdCall, BigDecimal>? {
        return fixed
            .filter { (_, floorPrice) -> floorPrice <= calcPrice }
            .maxWithOrNull(compareBy { (_, floorPrice) -> floorPrice })
    }

    /**
     * [Rule.COLD_REACH_UP].
     *
     * The call with the cheapest floor price above the calc price.
     */
    private fun ruleCheapestAbove(
        fixed: List<Pair<AdCall, BigDecimal>>,
        calcPrice: BigDecimal,
    ): Pair<AdCall, BigDecimal>? {
        return fixed
            .filter { (_, floorPrice) -> floorPrice > calcPrice }
            .minWithOrNull(compareBy { (_, floorPrice) -> floorPrice })
    }

    /**
     * While the selected floor is in [history], steps down to the highest fixed floor
     * strictly below it, at most [NoFillHistory.getSearchDepth] times.
     */
    private fun stepPastTried(
        fixed: List<Pair<AdCall, BigDecimal>>,
        history: NoFillHistory,
        selected: Pair<AdCall, BigDecimal>,
    ): Pair<AdCall, BigDecimal> {
        var current = selected
        repeat(history.getSearchDepth()) {
            if (current.second !in history) return current

            // The next lower floor is searched across all fixed calls, ignoring the rule's window.
            // If no lower floor exists, the tried floor is kept.
            val stepDown = fixed
                .filter { (_, floorPrice) -> floorPrice < current.second }
                .maxWithOrNull(compareBy { (_, floorPrice) -> floorPrice })
                ?: return current
            // After the last allowed step, the new floor is returned without another history
            // check.
            current = stepDown
        }
        return current
    }

    /**
     * Serves a fixed call chosen by a rule:
     * steps past already tried floors, logs the outcome,
     * records the served price in [history] and returns it.
     */
    private fun serveFixed(
        fixed: List<Pair<AdCall, BigDecimal>>,
        history: NoFillHistory,
        rule: Rule,
        selected: Pair<AdCall, BigDecimal>,

        ): Pair<AdCall, BigDecimal> {
        val result = stepPastTried(fixed, history, selected)
        // compareTo ignores scale, so 2.0 versus 2.00 is not logged as a step-down.
        if (result.second.compareTo(selected.second) != 0) {
            logInternal(
                "${rule.label}: '${selected.first.id}' at ${selected.second.toLogString()} was already tried " +
                        "since the last fill; stepped down to '${result.first.id}' at ${result.second.toLogString()}"
            )
        } else {
            logInternal("${rule.label}: -> '${result.first.id}' at ${result.second.toLogString()}")
        }
        // Records the price actually served, after any step-down, so the same history skips it
        // next time.
        history.record(result.second)
        return result
    }

    private enum class Rule(val label: String) {
        NARROW_WINDOW("rule 1"),
        WIDE_WINDOW("rule 2"),
        HIGHEST_BELOW("rule 4"),
        COLD_REACH_UP("rule 5"),
    }

    private companion object {
        /**
         * Log component tag of [CallSelector].
         */
        const val LOG_COMPONENT = "CallSelector"
    }

    private fun clamp(value: Double, min: Double, key: String): Double {
        return when {
            // NaN is checked first because every comparison with NaN is false, so it would
            // otherwise fall through to else.
            value.isNaN() -> min.also {
                logInternalE("$key=$value is outside [$min, 1], clamped to $it")
            }
            value > 1.0 -> 1.0.also {
                logInternalE("$key=$value is outside [$min, 1], clamped to $it")
            }
            // For sPW, min is the already clamped sP, which keeps sPW ≥ sP. This depends on
            // snapPercent being initialised first.
            value < min -> min.also {
                logInternalE("$key=$value is outside [$min, 1], clamped to $it")
            }
            else -> value
        }
    }

    /** All [CallSelector] logging uses [LOG_COMPONENT] as tag. */
    private fun logInternal(log: String) {
        YoLog.d(LOG_COMPONENT, log)
    }
    private fun logInternalE(log: String) {
        YoLog.e(LOG_COMPONENT, log)
    }
}
