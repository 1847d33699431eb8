package com.elvelin.inventory.renderer.internal.vast.parser.model.helper

import org.w3c.dom.Node

// The parameter forms of the NodeExt extensions; a file of their own, as both compile to the same
// JVM signature.

fun parseAttributes(node: Node, onAttribute: (name: String, value: String?) -> Unit) =
    node.parseAttributes(onAttribute)

fun parseChildNodes(node: Node, onChildNode: (name: String, node: Node) -> Unit) =
    node.parseChildNodes(onChildNode)

/** Appends each list of [other] to this map's list under the same key. */
fun <K, V> MutableMap<K, MutableList<V>>.mergeFrom(other: Map<K, List<V>>) {
    other.forEach { (key, values) -> getOrPut(key) { mutableListOf() } += values }
}
