/*
 * Collects an inline ad's creatives, its impression and error URLs, and its raw AdVerifications
 * and Extensions nodes from a DOM node. Wrapper data is folded in afterwards through
 * appendDataFromVastWrapper, which only adds to these lists.
 */
package com.elvelin.inventory.renderer.internal.vast.parser.model

import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.getTextContentOrNull
import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.parseChildNodes
import org.w3c.dom.Node

/**
 * Represents an VastInline element, parsed from a Node.
 * @param node The Node representation of the VastInline element.
 */
class VastInline(node: Node) {
    private val _creatives = mutableListOf<VastCreative>()
    val creatives: List<VastCreative> = _creatives

    private val _impressionUrls = mutableListOf<String>()
    val impressionUrls: List<String> = _impressionUrls

    private val _errorUrls = mutableListOf<String>()
    val errorUrls: List<String> = _errorUrls

    private val _extensions = mutableListOf<Node>()
    val extensions: List<Node> = _extensions

    init {
        parseChildNodes(node, ::onChildNode)
    }

    /**
     * Wrapper impressions and errors are appended after this ad's own. Each wrapper creative is
     * merged into every inline creative rather than matched by position, so one wrapper creative's
     * tracking reaches all of them; with no inline creatives, nothing is merged.
     */
    internal fun appendDataFromVastWrapper(vastWrapper: VastWrapper) {
        _impressionUrls += vastWrapper.impressionUrls
        _errorUrls += vastWrapper.errorUrls

        vastWrapper.creatives.forEach { wrapperVastCreative ->
            _creatives.forEach { vastCreative ->
                vastCreative.appendDataFromOtherVastCreative(wrapperVastCreative)
            }
        }
    }

    /**
     * Creative elements count whether they are nested in Creatives or placed directly.
     * AdVerifications and Extensions nodes are both kept unparsed in one list, in the order they
     * appear.
     */
    private fun onChildNode(childNodeName: String, childNode: Node) {
        when (childNodeName) {
            "Creatives" -> {
                parseChildNodes(childNode) { creativeChildNodeName, creativeChildNode ->
                    when (creativeChildNodeName) {
                        "Creative" -> _creatives += VastCreative(creativeChildNode)
                    }
                }
            }

            "Creative" -> _creatives += VastCreative(childNode)
            "Error" -> childNode.getTextContentOrNull()?.let { _errorUrls.add(it) }
            "Impression" -> childNode.getTextContentOrNull()?.let { _impressionUrls.add(it) }
            "AdVerifications", "Extensions" -> _extensions += childNode
        }
    }
}
