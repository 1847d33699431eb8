/*
 * Reads a MediaFile node once, when it is built: the node's text content becomes the URL, and its
 * width, height and type attributes are kept as the raw strings.
 */
package com.elvelin.inventory.renderer.internal.vast.parser.model

import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.getTextContentOrNull
import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.parseAttributes
import org.w3c.dom.Node

/** A `<MediaFile>`: its size and type as written, and its URL. */
class VastMediaFile(node: Node) {
    /**
     * Kept as text; VastMediaConfig turns it into a number with toInt, which throws when the text
     * is not a number.
     */
    var width: String? = null
        private set
    var height: String? = null
        private set
    var type: String? = null
        private set
    val url: String? = node.getTextContentOrNull()

    init {
        // Other attributes are ignored, and any of the three that is missing stays null.
        node.parseAttributes { name, value ->
            when (name) {
                "width" -> width = value
                "height" -> height = value
                "type" -> type = value
            }
        }
    }
}
