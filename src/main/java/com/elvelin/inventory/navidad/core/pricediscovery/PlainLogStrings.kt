package com.elvelin.inventory.navidad.core.pricediscovery

import java.math.BigDecimal

// The plain form of BigDecimal?.toLogString; a file of its own, as both compile to the same JVM
// signature.
fun toLogString(value: BigDecimal?): String = value.toLogString()
