package com.elvelin.inventory.renderer.internal.vast.parser.model

import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.parseChildNodes
import org.w3c.dom.Node

/** An `<Ad>`: an inline ad, or a wrapper that points at the response holding its inline ad. */
class VastAd(node: Node) {
    var vastInline: VastInline? = null
        private set

    internal var vastWrapper: VastWrapper? = null
        private set

    init {
        parseChildNodes(node) { name, child ->
            when (name) {
                "InLine" -> vastInline = VastInline(child)
                "Wrapper" -> vastWrapper = VastWrapper(child)
            }
        }
    }

    /**
     * Merges the ad at the same place in another response: a wrapper's data goes into the inline
     * ad, on whichever side each of them stands; this ad then holds that inline ad.
     */
    fun appendDataFromOtherVastAd(other: VastAd) {
        val inline = vastInline ?: other.vastInline ?: return
        val wrapper = if (inline === vastInline) other.vastWrapper else vastWrapper
        wrapper?.let(inline::appendDataFromVastWrapper)
        vastInline = inline
    }
}
