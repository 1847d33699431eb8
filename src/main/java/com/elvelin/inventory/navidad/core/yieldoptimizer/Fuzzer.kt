package com.elvelin.inventory.navidad.core.yieldoptimizer

import com.elvelin.inventory.navidad.core.pricediscovery.hybrid.NormalMath
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.random.Random

/**
 * Every public method logs and returns the input unchanged on invalid arguments instead of
 * throwing.
 */
object Fuzzer {

    /**
     * Returns a price drawn from a uniform distribution in
     * `[value - percent * |value|, value + percent * |value|]`.
     *
     * @param percent fraction in `[0, ∞)`; e.g. `0.05` = ±5%.
     * Invalid input is logged and [value] is returned unchanged.
     */
    fun uniform(value: Double, percent: Double): Double =
        uniformRange(value, lowerPercent = percent, upperPercent = percent)

    /**
     * Returns a price drawn from a uniform distribution in
     * `[value - lowerPercent * |value|, value + upperPercent * |value|]`.
     *
     * @param lowerPercent fraction below [value] allowed, in `[0, ∞)`.
     * @param upperPercent fraction above [value] allowed, in `[0, ∞)`.
     * Invalid input is logged and [value] is returned unchanged.
     */
    fun uniformRange(value: Double, lowerPercent: Double, upperPercent: Double): Double {
        validPercent(lowerPercent, "lowerPercent") || return value
        validPercent(upperPercent, "upperPercent") || return value
        // bounds returns null for an empty band (both percents 0, or value 0) or one too wide to
        // represent. Random.nextDouble(lo, hi) needs hi > lo, which a non-null result ensures.
        val (lo, hi) = bounds(value, lowerPercent, upperPercent) ?: return value
        return Random.nextDouble(lo, hi)
    }

    /**
     * Returns a price drawn from `Normal(mean = value, sigma = sigma)`,
     * truncated to the percent band `[value - maxPercent * |value|,
     * value + maxPercent * |value|]`.
     *
     * @param sigma std-dev of the normal, in absolute units; must be `> 0`.
     * @param maxPercent finite fraction in `[0, ∞)`; e.g. `0.20` for ±20%.
     * Invalid input is logged and [value] is returned unchanged.
     */
    fun normal(value: Double, sigma: Double, maxPercent: Double): Double {
        validPercent(maxPercent, "maxPercent") || return value
        validSigma(sigma) || return value
        val (lo, hi) = bounds(value, lowerPercent = maxPercent, upperPercent = maxPercent)
            ?: return value
        // Truncate at percent bounds. Work in z-space so the bounds map to
        // (lo - value) / sigma and (hi - value) / sigma.
        val zLo = (lo - value) / sigma
        val zHi = (hi - value) / sigma
        val z = truncatedStandardNormal(zLo, zHi)
        // The clamp keeps the result inside the band even when rounding lands just outside it, or
        // when z comes back as ±infinity.
        return (value + sigma * z).coerceIn(lo, hi)
    }

    /**
     * Returns a price drawn from `Normal(mean = value, sigma = |value| * sigmaPercent)`,
     * truncated to the percent band `[value - maxPercent * |value|,
     * value + maxPercent * |value|]`.
     *
     * Relative-σ variant of [normal]: σ scales with the price magnitude.
     *
     * @param sigmaPercent relative std-dev in `[0, ∞)`; e.g. `0.05` for σ = 5% of value.
     *   A resulting σ of `0` is rejected by [normal], which returns [value].
     * @param maxPercent finite fraction in `[0, ∞)`; e.g. `0.20` for ±20%.
     * Invalid input is logged and [value] is returned unchanged.
     */
    fun normalRelative(value: Double, sigmaPercent: Double, maxPercent: Double): Double {
        validPercent(sigmaPercent, "sigmaPercent") || return value
        // σ is 0 when value or sigmaPercent is 0; normal then logs and returns value unchanged.
        val sigma = sigmaPercent * abs(value)
        return normal(value, sigma, maxPercent)
    }

    /**
     * Returns `value * exp(sigma * Z)` with `Z ~ Normal(0, 1)` truncated so the
     * result stays in the percent band `[value - maxPercent * |value|,
     * value + maxPercent * |value|]`.
     *
     * @param sigma std-dev on the log scale; must be `> 0`.
     * @param maxPercent finite fraction in `[0, ∞)` for the linear-scale percent band.
     * Invalid input is logged and [value] is returned unchanged.
     */
    fun logNormal(value: Double, sigma: Double, maxPercent: Double): Double {
        validPercent(maxPercent, "maxPercent") || return value
        validSigma(sigma) || return value
        val (lo, hi) = bounds(value, lowerPercent = maxPercent, upperPercent = maxPercent)
            ?: return value
        // Bounds in z-space around log(value).
        val zLo = if (maxPercent >= 1.0) Double.NEGATIVE_INFINITY else ln(1.0 - maxPercent) / sigma
        val zHi = ln(1.0 + maxPercent) / sigma
        val z = truncatedStandardNormal(zLo, zHi)
        // Clamping catches exp rounding at the band edges and infinite z values.
        return (value * exp(sigma * z)).coerceIn(lo, hi)
    }

    /**
     * Samples Z ~ Normal(0, 1) conditioned on `zLo <= Z <= zHi` via inverse-CDF.
     * Either bound may be infinite (`-∞`, `+∞`).
     */
    private fun truncatedStandardNormal(zLo: Double, zHi: Double): Double {
        val cLo = NormalMath.cdf(zLo)
        val cHi = NormalMath.cdf(zHi)
        // openUnit excludes 0 and Random.nextDouble excludes 1, so u falls strictly between cLo
        // and cHi.
        val u = cLo + openUnit() * (cHi - cLo)
        // Far into a tail, u can round to exactly 0 or 1. The matching infinity is returned
        // instead of calling ppf, and callers clamp it with coerceIn.
        if (u <= 0.0) return Double.NEGATIVE_INFINITY
        if (u >= 1.0) return Double.POSITIVE_INFINITY
        return NormalMath.ppf(u)
    }

    /** Returns `(value - lowerPercent*|value|, value + upperPercent*|value|)`. */
    private fun bounds(
        value: Double,
        lowerPercent: Double,
        upperPercent: Double,
    ): Pair<Double, Double>? {
        val absV = abs(value)
        val lo = value - lowerPercent * absV
        val hi = value + upperPercent * absV
        // A huge value times a percent overflows to infinity, and an infinite or NaN value gives
        // NaN. Example: value Double.MAX_VALUE with percent 1 makes hi infinite, so this returns
        // null.
        if ((hi - lo).isInfinite() || (hi - lo).isNaN()) return null
        // hi equals lo when both percents are 0 or value is 0.
        if (hi <= lo) return null
        return lo to hi
    }

    /**
     * Returns a `Double` in `(0, 1)` by redrawing until the sample is above zero.
     */
    private fun openUnit(): Double {
        while (true) {
            // Random.nextDouble() can return exactly 0.0, so that draw is retried.
            val u = Random.nextDouble()
            if (u > 0.0) return u
        }
    }

    private fun validPercent(percent: Double, name: String): Boolean {
        // NaN fails isFinite, so it is rejected here as well.
        if (!percent.isFinite() || percent < 0.0) {
            logInternalE("$name must be a finite fraction >= 0, got $percent; returning input unchanged")
            return false
        }
        return true
    }

    private fun validSigma(sigma: Double): Boolean {
        if (!sigma.isFinite() || sigma <= 0.0) {
            logInternalE("sigma must be finite and > 0, got $sigma; returning input unchanged")
            return false
        }
        return true
    }

    /** Error-level log through [YoLog]. */
    private fun logInternalE(message: String) {
        YoLog.e("Fuzzer", message)
    }
}
