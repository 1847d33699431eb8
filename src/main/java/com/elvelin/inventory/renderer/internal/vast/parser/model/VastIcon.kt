/*
 * Holds one icon's attributes and resources, read from a DOM node. The constructor copies known
 * attributes as raw strings, then onChildNode reads the click-through and the HTML and static
 * resources and collects click and view tracking URLs. Every getter returns the stored value
 * unchanged with no numeric parsing, so width or height stay strings such as "40". Click elements
 * are read whether they sit inside IconClicks or directly under the icon.
 */
package com.elvelin.inventory.renderer.internal.vast.parser.model

import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.getTextContentOrNull
import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.parseAttributes
import com.elvelin.inventory.renderer.internal.vast.parser.model.helper.parseChildNodes
import org.w3c.dom.Node

/**
 * Represents an Ad Icon low level
 */
class VastIcon(node: Node) {
    private var _height: String? = null
    val height: String?
        get() {
            return _height
        }

    private var _width: String? = null
    val width: String?
        get() {
            return _width
        }

    private var _offset: String? = null
    val offset: String?
        get() {
            return _offset
        }

    private var _duration: String? = null
    val duration: String?
        get() {
            return _duration
        }

    private var _xPosition: String? = null
    val xPosition: String?
        get() {
            return _xPosition
        }

    private var _yPosition: String? = null
    val yPosition: String?
        get() {
            return _yPosition
        }

    /**
     * Filled from the lowercase pxratio attribute; any other spelling is ignored.
     */
    private var _pxRatio: String? = null
    val pxRatio: String?
        get() {
            return _pxRatio
        }

    private var _apiFramework: String? = null
    val apiFramework: String?
        get() {
            return _apiFramework
        }

    private var _program: String? = null
    val program: String?
        get() {
            return _program
        }
    private var _iconClickThroughUrl: String? = null
    val iconClickThroughUrl: String?
        get() {
            return _iconClickThroughUrl
        }

    private var _htmlResource: String? = null
    val htmlResource: String?
        get() {
            return _htmlResource
        }

    private var _staticResource: String? = null
    val staticResource: String?
        get() {
            return _staticResource
        }

    private val _iconClickTrackingUrls = mutableListOf<String>()
    /**
     * Returns the mutable list itself behind a read-only type, so callers see later appends.
     */
    val iconClickTrackingUrls: List<String>
        get() {
            return _iconClickTrackingUrls
        }

    private val _iconViewTrackingUrls = mutableListOf<String>()
    val iconViewTrackingUrls: List<String>
        get() {
            return _iconViewTrackingUrls
        }

    init {
        // Attribute names are matched case-sensitively, and unknown names are ignored.
        parseAttributes(node) { attributeName, value ->
            when (attributeName) {
                "duration" -> _duration = value
                "xPosition" -> _xPosition = value
                "height" -> _height = value
                "offset" -> _offset = value
                "apiFramework" -> _apiFramework = value
                "program" -> _program = value
                "pxratio" -> _pxRatio = value
                "width" -> _width = value
                "yPosition" -> _yPosition = value
            }
        }

        parseChildNodes(node, ::onChildNode)
    }

    /**
     * Appends only the other icon's view and click tracking URLs; its click-through, resources and
     * attributes are not copied.
     */
    fun appendDataFromOtherVastIcon(icon: VastIcon) {
        _iconViewTrackingUrls += icon._iconViewTrackingUrls
        _iconClickTrackingUrls += icon._iconClickTrackingUrls
    }

    /**
     * Single-valued elements replace earlier ones, so the last IconClickThrough or resource wins
     * whether it is nested or direct; tracking elements with null text are skipped.
     */
    private fun onChildNode(childNodeName: String, childNode: Node) {
        when (childNodeName) {
            "IconClicks" -> {
                parseChildNodes(childNode) { subChildNodeName, subChildNode ->
                    when (subChildNodeName) {
                        "IconClickThrough" -> _iconClickThroughUrl = subChildNode.getTextContentOrNull()
                        "IconClickTracking" -> subChildNode.getTextContentOrNull()
                            ?.let { _iconClickTrackingUrls.add(it) }
                    }
                }
            }

            "IconClickThrough" -> _iconClickThroughUrl = childNode.getTextContentOrNull()

            "IconClickTracking" -> childNode.getTextContentOrNull()?.let { _iconClickTrackingUrls.add(it) }

            "IconViewTracking" -> childNode.getTextContentOrNull()?.let { _iconViewTrackingUrls.add(it) }

            "HTMLResource" -> {
                // An icon can end up with both an HTML and a static resource, because neither
                // clears the other.
                _htmlResource = childNode.getTextContentOrNull()
            }

            "StaticResource" -> {
                _staticResource = childNode.getTextContentOrNull()
            }
        }
    }
}
