package com.elvelin.inventory.navidad.core.pricediscovery

import java.math.BigDecimal

/** A price as logged: its plain value without trailing zeros, or "null". */
fun BigDecimal?.toLogString(): String = this?.stripTrailingZeros()?.toPlainString() ?: "null"

fun List<BigDecimal>.toLogString(): String = joinToString(prefix = "[", postfix = "]") { it.toLogString() }
