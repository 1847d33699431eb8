package com.elvelin.inventory.renderer.internal.vast.parser.model

import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.parseAttributes
import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.parseChildNodes
import org.w3c.dom.Node

internal class VastTracking(node: Node) {

    private val _urls = mutableListOf<String>()

    val urls: List<String> = _urls

    var event: TrackingEvent? = null
        private set

    init {
        // Only the event attribute names the event; others, such as offset, are ignored.
        node.parseAttributes { name, value ->
            if (name == "event") {
                event = value?.let {
                    TrackingEvent.getTrackingEventForValue(it)
                }
            }
        }
        // Text is stored trimmed; children whose text is blank are skipped.
        node.parseChildNodes { _, childNode ->
            childNode.textContent?.trim()?.takeIf { it.isNotEmpty() }?.also(_urls::add)
        }
    }
}
