/*
 * Builds a linear creative from a DOM node by handing each child element to onChildNode. That
 * method records the duration and click-through, builds media files and an icon, and collects
 * click-tracking and per-event tracking URLs. The MediaFiles, TrackingEvents and VideoClicks
 * wrappers are all walked with one shared handler, so their recognised children are accepted under
 * any of the three. appendDataFromOtherVastLinear later adds another linear's tracking data to
 * these same collections, which shows through the read-only views.
 */
package com.elvelin.inventory.renderer.internal.vast.parser.model

import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.getTextContentOrNull
import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.mergeFrom
import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.parseChildNodes
import org.w3c.dom.Node

/**
 * Represents a VastLinear element, parsed from a Node.
 * @param node The Node representation of the VastLinear element.
 */
class VastLinear(node: Node) {
    private val _mediaFiles = mutableListOf<VastMediaFile>()
    val mediaFiles: List<VastMediaFile> = _mediaFiles

    private val _clickTrackingUrls = mutableListOf<String>()
    val clickTrackingUrls: List<String> = _clickTrackingUrls

    var clickThroughUrl: String? = null
        private set

    private val _trackingEventUrls = mutableMapOf<TrackingEvent, MutableList<String>>()
    val trackingEventUrls: Map<TrackingEvent, List<String>> = _trackingEventUrls

    /**
     * Kept as the element's raw text; no time parsing happens here.
     */
    var duration: String? = null
        private set

    var icon: VastIcon? = null
        private set

    init {
        parseChildNodes(node, ::onChildNode)
    }

    /**
     * Merges tracking-event URLs and click-tracking URLs, and merges icon tracking only when both
     * sides have an icon. The other linear's media files, click-through and duration are not
     * taken.
     */
    fun appendDataFromOtherVastLinear(vastLinear: VastLinear) {
        _trackingEventUrls.mergeFrom(vastLinear._trackingEventUrls)
        _clickTrackingUrls += vastLinear._clickTrackingUrls

        vastLinear.icon?.let { otherVastIcon ->
            icon?.appendDataFromOtherVastIcon(otherVastIcon)
        }
    }

    private fun onChildNode(childNodeName: String, childNode: Node) {
        // A later ClickThrough, Duration or Icon (direct or inside Icons) replaces the earlier one, while media files and
        // tracking URLs accumulate.
        when (childNodeName) {
            "Duration" -> duration = childNode.getTextContentOrNull()
            "ClickThrough" -> clickThroughUrl = childNode.getTextContentOrNull()
            "ClickTracking" -> childNode.getTextContentOrNull()?.let { _clickTrackingUrls.add(it) }
            "MediaFiles", "TrackingEvents", "VideoClicks" -> {
                parseChildNodes(childNode) { trackingChildNodeName, trackingChildNode ->
                    when (trackingChildNodeName) {
                        "ClickThrough" -> clickThroughUrl = trackingChildNode.getTextContentOrNull()
                        "ClickTracking" -> trackingChildNode.getTextContentOrNull()?.let { _clickTrackingUrls.add(it) }
                        "MediaFile" -> _mediaFiles += VastMediaFile(trackingChildNode)
                        "Tracking" -> {
                            val vastTracking = VastTracking(trackingChildNode)
                            vastTracking.event?.let { event ->
                                val trackingUrls = vastTracking.urls

                                // The first tracking for an event copies its URLs into a new
                                // mutable list, so later appends leave the VastTracking's list
                                // untouched. Repeats append, so two trackings for the same event
                                // keep both URLs under that event. Trackings with no event are
                                // skipped.
                                _trackingEventUrls[event]?.let { urls ->
                                    urls += trackingUrls
                                } ?: run {
                                    _trackingEventUrls[event] = trackingUrls.toMutableList()
                                }
                            }
                        }
                    }
                }
            }
            "MediaFile" -> _mediaFiles += VastMediaFile(childNode)
            "Tracking" -> {
                val vastTracking = VastTracking(childNode)
                vastTracking.event?.let { event ->
                    val trackingUrls = vastTracking.urls

                    // Uses the same merge as for nested trackings, for Tracking elements placed
                    // directly under Linear.
                    _trackingEventUrls[event]?.let { urls ->
                        urls += trackingUrls
                    } ?: run {
                        _trackingEventUrls[event] = trackingUrls.toMutableList()
                    }
                }
            }
            "Icon" -> icon = VastIcon(childNode)
            // VAST nests icons in Icons.
            "Icons" -> parseChildNodes(childNode) { iconName, iconNode ->
                if (iconName == "Icon") icon = VastIcon(iconNode)
            }
        }
    }
}
