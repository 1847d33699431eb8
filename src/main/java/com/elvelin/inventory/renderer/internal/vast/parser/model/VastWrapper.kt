/*
 * Reads a VAST wrapper element by handing each direct child to onChildNode in document order,
 * collecting the next tag URI, impression and error URLs, and creatives. Text values are the first
 * non-blank trimmed character data of a child, and a child without such text adds nothing.
 */
package com.elvelin.inventory.renderer.internal.vast.parser.model

import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.getTextContentOrNull
import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.parseChildNodes
import org.w3c.dom.Node

internal class VastWrapper(node: Node) {

    private val _creatives = mutableListOf<VastCreative>()

    private val _impressionUrls = mutableListOf<String>()

    private val _errorUrls = mutableListOf<String>()

    val creatives: List<VastCreative> = _creatives

    val impressionUrls: List<String> = _impressionUrls

    val errorUrls: List<String> = _errorUrls

    /**
     * When several VASTAdTagURI children exist, the last one wins, even if its text is blank and
     * yields null.
     */
    var vastAdTagUri: String? = null
        private set

    init {
        node.parseChildNodes(::onChildNode)
    }

    private fun onChildNode(childNodeName: String, childNode: Node) {
        when (childNodeName) {
            "VASTAdTagURI" -> vastAdTagUri = childNode.getTextContentOrNull()

            "Error" -> childNode.getTextContentOrNull()?.also(_errorUrls::add)

            "Impression" -> childNode.getTextContentOrNull()?.also(_impressionUrls::add)

            "Creatives" -> {
                childNode.parseChildNodes { name, node ->
                    when (name) {
                        "Creative" -> VastCreative(node).also { _creatives.add(it) }
                    }
                }
            }

            // a creative placed directly under the wrapper is accepted as well
            "Creative" -> _creatives.add(VastCreative(childNode))
        }
    }
}
