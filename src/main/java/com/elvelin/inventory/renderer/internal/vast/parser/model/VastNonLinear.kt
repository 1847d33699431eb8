/*
 * Collects the tracking URLs from the TrackingEvents children of a NonLinearAds node into a map
 * keyed by event. It can also merge in another instance's URLs, so data from a wrapper and an
 * inline ad can be combined.
 */
package com.elvelin.inventory.renderer.internal.vast.parser.model

import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.mergeFrom
import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.parseChildNodes
import org.w3c.dom.Node

/** `<NonLinearAds>`: the tracking events of its non-linear creatives. */
class VastNonLinear(node: Node) {
    /**
     * The public trackingEventUrls is this same map seen as read-only, so later merges show
     * through it.
     */
    private val _trackingEventUrls = mutableMapOf<TrackingEvent, MutableList<String>>()
    val trackingEventUrls: Map<TrackingEvent, List<String>> = _trackingEventUrls

    init {
        parseChildNodes(node) { name, child ->
            if (name == "TrackingEvents") {
                parseChildNodes(child) { trackingName, trackingNode ->
                    if (trackingName == "Tracking") {
                        val tracking = VastTracking(trackingNode)
                        // A Tracking with a null event is dropped, and a repeated event adds its
                        // URLs to the existing list instead of replacing it.
                        tracking.event?.let { _trackingEventUrls.mergeFrom(mapOf(it to tracking.urls)) }
                    }
                }
            }
        }
    }

    fun appendDataFromOtherNonLinear(other: VastNonLinear) {
        // Appends without removing duplicates; for example, start → [a] merged with start → [a]
        // gives start → [a, a].
        _trackingEventUrls.mergeFrom(other._trackingEventUrls)
    }
}
