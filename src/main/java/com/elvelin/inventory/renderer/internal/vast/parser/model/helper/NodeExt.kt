/*
 * DOM helpers for the VAST model classes: two of them pass each attribute or direct child to a
 * callback in index order, and one extracts a single text value.
 */
package com.elvelin.inventory.renderer.internal.vast.parser.model.helper

import org.w3c.dom.CharacterData
import org.w3c.dom.NamedNodeMap
import org.w3c.dom.Node
import org.w3c.dom.NodeList

/**
 * Returns the trimmed data of the first character-data child whose data is not blank; in DOM,
 * character data covers text, CDATA and comment nodes. For example, a newline text node followed
 * by a CDATA section yields the trimmed CDATA.
 */
fun Node.getTextContentOrNull(): String? {
    val childNodes: NodeList = childNodes ?: return null

    val length = childNodes.length

    for (index in 0 until length) {
        val item = childNodes.item(index)
        return (item as? CharacterData)?.data?.trim()?.takeIf { it.isNotEmpty() } ?: continue
    }

    return null
}

fun Node.parseAttributes(onAttribute: (name: String, value: String?) -> Unit) {
    val attributes: NamedNodeMap? = this.attributes
    // Non-element nodes have null attributes in DOM, so they produce no callbacks.
    if (attributes != null) {
        val length = attributes.length
        for (index in 0 until length) {
            val item = attributes.item(index)
            val name = item.nodeName
            onAttribute(name, item.nodeValue)
        }
    }
}

/**
 * Every child is passed, including whitespace text nodes named #text, so callers must match on
 * element names.
 */
fun Node.parseChildNodes(onChildNode: (name: String, node: Node) -> Unit) {
    val childNodes: NodeList = childNodes
    val length = childNodes.length
    for (index in 0 until length) {
        val item = childNodes.item(index)
        val name = item.nodeName
        onChildNode(name, item)
    }
}
