package example

import com.elvelin.inventory.navidad.core.pricediscovery.AdCall
import com.elvelin.inventory.navidad.core.pricediscovery.AdCallType
import com.elvelin.inventory.navidad.core.pricediscovery.PriceDiscoveryContext
import com.elvelin.inventory.navidad.core.pricediscovery.hybrid.CallSelector
import java.math.BigDecimal

/** The example's navidad parts (called from Example). */
fun priceDiscovery() {
    println("== price discovery")
    val pool = listOf(
        AdCall("floor_0.50", AdCallType.Fixed(BigDecimal("0.50"))),
        AdCall("floor_1.20", AdCallType.Fixed(BigDecimal("1.20"))),
        AdCall("floor_3.00", AdCallType.Fixed(BigDecimal("3.00"))),
        AdCall("dynamic", AdCallType.Dynamic),
    )
    val selector = CallSelector(snapPercent = 0.1, snapPercentWide = 0.25)
    for (price in listOf("1.25", "2.00")) {
        val (call, offered) = selector.select(PriceDiscoveryContext(pool, emptyList()), BigDecimal(price))!!
        println("calculated price $price -> call ${call.id} offered ${offered.toPlainString()}")
    }
}
