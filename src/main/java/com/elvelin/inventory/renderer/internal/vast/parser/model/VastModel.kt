package com.elvelin.inventory.renderer.internal.vast.parser.model

import org.w3c.dom.Node

/**
 * Parses all sub nodes to a VAST XML element and calls
 * [mapAttributeNodeValueToObjectValue] and [onChildNode] for parsed attributes and child nodes.
 */
abstract class VastModel {
    abstract fun mapAttributeNodeValueToObjectValue(attributeName: String, attributeValue: String?)
    abstract fun onChildNode(childNodeName: String, childNode: Node)

    /**
     * Attributes are read before children, so attribute values are already set when onChildNode
     * runs.
     */
    fun parse(node: Node) {
        this.parseAttributes(node)
        this.parseChildNodes(node)
    }

    private fun parseAttributes(node: Node) {
        // The attributes property is null for non-element DOM nodes, and such nodes are skipped
        // here.
        node.attributes?.let { namedNodeMap ->
            for (i in 0 until namedNodeMap.length) {
                val attributeNode = namedNodeMap.item(i)
                mapAttributeNodeValueToObjectValue(attributeNode.nodeName, attributeNode.nodeValue)
            }
        }
    }

    open fun parseChildNodes(node: Node) {
        // Parse remaining Nodes
        node.childNodes.let { childNodes ->
            for (i in 0 until childNodes.length) {
                val childNode = childNodes.item(i)
                // Every child node is passed on, including text and comment nodes named "#text" or
                // "#comment". Subclasses skip these by matching names.
                onChildNode(childNode.nodeName, childNode)
            }
        }
    }
}
