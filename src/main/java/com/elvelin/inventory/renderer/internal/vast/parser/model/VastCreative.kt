/*
 * Builds a creative from a DOM node. The AdID or adId attribute becomes creativeId, and child
 * elements fill in at most one linear part, at most one non-linear part and a list of companions,
 * which may appear directly or inside CompanionAds.
 */
package com.elvelin.inventory.renderer.internal.vast.parser.model

import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.VastModelParser
import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.parseAttributes
import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.parseChildNodes
import org.w3c.dom.Node

/**
 * Represents a VastCreative element, parsed from a Node.
 * @param node The Node representation of the VastCreative element.
 */
class VastCreative(node: Node) {
    var creativeId: String? = null
        private set

    var linear: VastLinear? = null
        private set

    var nonLinear: VastNonLinear? = null
        private set

    private val _companionAds = mutableListOf<VastCompanion>()
    val companionAds: List<VastCompanion> = _companionAds

    init {
        parseAttributes(node) { attributeName, attributeValue ->
            when (attributeName) {
                "AdID", "adId" -> creativeId = attributeValue
            }
        }
        parseChildNodes(node, ::onChildNode)
    }

    /**
     * Merges only where this creative already has the matching part, so a linear or non-linear on
     * the other side is ignored if this one has none. Each companion of the other creative is
     * merged into every companion here: with two here and three there, each local companion
     * receives all three sets of URLs.
     */
    fun appendDataFromOtherVastCreative(vastCreative: VastCreative) {
        vastCreative.linear?.let { linear?.appendDataFromOtherVastLinear(it) }
        vastCreative.nonLinear?.let { nonLinear?.appendDataFromOtherNonLinear(it) }
        vastCreative._companionAds.forEach { vastCompanion ->
            _companionAds.forEach { companion ->
                companion.appendDataFromOtherVastCompanion(vastCompanion)
            }
        }
    }

    private fun onChildNode(childNodeName: String, childNode: Node) {
        when (childNodeName) {
            "Linear" -> linear = VastLinear(childNode)
            "NonLinearAds" -> nonLinear = VastNonLinear(childNode)
            "CompanionAds" -> {
                VastModelParser.parseChildNodes(childNode) { companionNodeName, companionNode ->
                    if (companionNodeName == "Companion") {
                        _companionAds += VastCompanion(companionNode)
                    }
                }
            }

            "Companion" -> _companionAds += VastCompanion(childNode)
        }
    }
}
