package com.elvelin.inventory.navidad.core.pricediscovery.hybrid

import org.apache.commons.math3.distribution.NormalDistribution

/** The standard normal distribution's CDF and its inverse. */
object NormalMath {
    private val standard = NormalDistribution(0.0, 1.0)

    fun cdf(z: Double): Double = standard.cumulativeProbability(z)

    fun ppf(p: Double): Double = standard.inverseCumulativeProbability(p)
}
