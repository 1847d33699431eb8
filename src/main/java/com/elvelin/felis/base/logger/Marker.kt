package com.elvelin.felis.base.logger

/**
 * Names the area a log line belongs to; shown in front of the message.
 */
class Marker internal constructor(val name: String) {
    override fun toString(): String = name
}

object MarkerFactory {
    fun getMarker(name: String): Marker = Marker(name)
}
