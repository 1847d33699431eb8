/*
 * Builds a companion ad's data from a DOM node: the constructor reads the height and width
 * attributes as raw strings, then hands each child element to onChildNode. onChildNode stores
 * click-through and resource text and collects click-tracking URLs and per-event tracking URLs.
 * The public list and map are read-only views of the private mutable ones, so anything added
 * later, including by appendDataFromOtherVastCompanion, shows through them. Tracking elements are
 * accepted both directly and inside TrackingEvents, and both paths merge into the same per-event
 * map.
 */
package com.elvelin.inventory.renderer.internal.vast.parser.model

import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.getTextContentOrNull
import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.mergeFrom
import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.parseAttributes
import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.parseChildNodes
import org.w3c.dom.Node

/**
 * Represents a Vast Companion element, parsed from a Node.
 * @param node The Node representation of the Vast Companion element.
 */
class VastCompanion(node: Node) {
    var companionClickThroughUrl: String? = null
        private set

    var htmlResource: String? = null
        private set

    var staticResource: String? = null
        private set

    private val _companionClickTrackingUrls = mutableListOf<String>()
    /**
     * Same list object as the private one, exposed with a read-only type, so later appends are
     * visible here.
     */
    val companionClickTrackingUrls: List<String> = _companionClickTrackingUrls

    private val _trackingEventUrls = mutableMapOf<TrackingEvent, MutableList<String>>()
    val trackingEventUrls: Map<TrackingEvent, List<String>> = _trackingEventUrls

    private var _height: String? = null
    /**
     * A missing or empty attribute reads as 0, and "300" gives 300; the string is parsed on each
     * read, not at construction.
     */
    val height: Int
        get() = (_height?.takeIf { it.isNotEmpty() } ?: "0").toInt()

    private var _width: String? = null
    val width: Int
        get() = (_width?.takeIf { it.isNotEmpty() } ?: "0").toInt()

    init {
        parseAttributes(node) { attributeName, value ->
            when (attributeName) {
                "height" -> _height = value
                "width" -> _width = value
            }
        }
        parseChildNodes(node, ::onChildNode)
    }

    /**
     * Merges only the other companion's click-tracking URLs and tracking-event URLs, while
     * click-through and resources stay as parsed here. Click-tracking URLs are appended without
     * removing duplicates.
     */
    fun appendDataFromOtherVastCompanion(vastCompanion: VastCompanion) {
        _companionClickTrackingUrls += vastCompanion._companionClickTrackingUrls
        _trackingEventUrls.mergeFrom(vastCompanion._trackingEventUrls)
    }

    /**
     * Text elements replace earlier values, so the last CompanionClickThrough or resource wins;
     * click-tracking elements with null text are skipped.
     */
    private fun onChildNode(childNodeName: String, childNode: Node) {
        when (childNodeName) {
            "CompanionClickThrough" -> companionClickThroughUrl = childNode.getTextContentOrNull()
            "CompanionClickTracking" -> childNode.getTextContentOrNull()?.let { _companionClickTrackingUrls.add(it) }
            "HTMLResource" -> htmlResource = childNode.getTextContentOrNull()
            "StaticResource" -> staticResource = childNode.getTextContentOrNull()
            "TrackingEvents" -> {
                parseChildNodes(childNode) { trackingEventChildNodeName, trackingEventChildNode ->
                    when (trackingEventChildNodeName) {
                        "Tracking" -> {
                            val vastTracking = VastTracking(trackingEventChildNode)
                            vastTracking.event?.let { event ->
                                val eventUrls = vastTracking.urls
                                // The first Tracking for an event copies its URLs into a new
                                // mutable list, so later appends leave the VastTracking's own list
                                // untouched. Later trackings with the same event append, so two
                                // trackings with one URL each give a two-URL list. Trackings
                                // without an event are dropped.
                                _trackingEventUrls[event]?.let { urls ->
                                    urls += eventUrls
                                } ?: run {
                                    _trackingEventUrls[event] = eventUrls.toMutableList()
                                }
                            }
                        }
                    }
                }
            }
            "Tracking" -> {
                val vastTracking = VastTracking(childNode)
                vastTracking.event?.let { event ->
                    val eventUrls = vastTracking.urls
                    _trackingEventUrls[event]?.let { urls ->
                        urls += eventUrls
                    } ?: run {
                        _trackingEventUrls[event] = eventUrls.toMutableList()
                    }
                }
            }
        }
    }
}
