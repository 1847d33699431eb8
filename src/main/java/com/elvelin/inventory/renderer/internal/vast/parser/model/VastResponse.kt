/*
 * Builds the root of a parsed VAST document from a DOM node: the version attribute, each Ad child
 * as a VastAd, and the response-level error URLs. appendDataFromOtherVastResponse merges another
 * response into this one.
 */
package com.elvelin.inventory.renderer.internal.vast.parser.model

import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.getTextContentOrNull
import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.parseAttributes
import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.parseChildNodes
import com.elvelin.inventory.renderer.utils.logger.RLog
import org.w3c.dom.Node

/**
 * Represents a VAST response element, parsed from a Node.
 * @param node The Node representation of the VAST response element.
 */
class VastResponse(node: Node) {
    private var _version: String? = null
    val version: Double?
        get() {
            return try {
                _version?.toDouble()
            } catch (exception: Exception) {
                RLog.d(RLog.Tag.VAST, "[VastResponse] Version parsing failed")
                return null
            }
        }

    private val _ads = mutableListOf<VastAd>()
    val ads: List<VastAd> = _ads

    private val _errorUrls = mutableListOf<String>()
    val errorUrls: List<String> = _errorUrls

    init {
        parseAttributes(node) { attributeName, value ->
            when (attributeName) {
                "version" -> _version = value
            }
        }
        parseChildNodes(node) { childNodeName, childNode ->
            when (childNodeName) {
                "Ad" -> _ads += VastAd(childNode)
                "Error" -> childNode.getTextContentOrNull()?.let { _errorUrls.add(it) }
            }
        }
    }

    /**
     * Ads are paired by index after the trim, so other.ads[i] exists in every case. With 3 ads
     * here and 1 there, only the first ad stays and merges with the other's first ad. With 1 here
     * and 2 there, the single ad merges with the other's first ad. With none here, nothing is
     * merged.
     */
    fun appendDataFromOtherVastResponse(other: VastResponse) {
        _errorUrls += other.errorUrls

        if (other.ads.isNotEmpty()) {
            // When the ad counts differ, keep only the first ad
            if (other.ads.size != _ads.size) {
                if (_ads.isNotEmpty()) {
                    val firstAd = _ads.first()
                    _ads.clear()
                    _ads.add(firstAd)
                }
            }
            for (i in _ads.indices) {
                _ads[i].appendDataFromOtherVastAd(other.ads[i])
            }
        }
    }
}
