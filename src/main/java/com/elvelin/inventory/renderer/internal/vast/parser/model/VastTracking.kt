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
        // The attribute name is not checked, so every attribute overwrites event and the last one
        // in the attribute map decides it.
        node.parseAttributes { _, value ->
            event = value?.let {
                TrackingEvent.getTrackingEventForValue(it)
            }
        }
        // Text is stored untrimmed; only children whose text is blank are skipped.
        node.parseChildNodes { _, childNode ->
            childNode.textContent?.takeIf { it.trim().isNotEmpty() }?.also(_urls::add)
        }
    }
}
