/*
 * Offers the same attribute and child-node traversal as the Node extensions, taking the node as a
 * parameter. A node without attributes produces no callbacks, and every direct child, text nodes
 * included, is passed with its nodeName.
 */
package com.elvelin.inventory.renderer.internal.vast.parser.model.helper

import org.w3c.dom.Node

internal object VastModelParser {

    fun parseAttributes(node: Node, onAttribute: (name: String, value: String?) -> Unit) {
        node.attributes?.also { namedNodeMap ->
            for (index in 0 until namedNodeMap.length) {
                namedNodeMap.item(index).also { attribute ->
                    onAttribute(attribute.nodeName, attribute.nodeValue)
                }
            }
        }
    }

    fun parseChildNodes(node: Node, onChildNode: (name: String, node: Node) -> Unit) {
        val childNodes = node.childNodes
        for (index in 0 until childNodes.length) {
            childNodes.item(index).apply {
                onChildNode(this.nodeName, this)
            }
        }
    }
}
