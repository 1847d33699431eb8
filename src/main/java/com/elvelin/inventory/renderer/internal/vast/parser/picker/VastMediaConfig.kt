package com.elvelin.inventory.renderer.internal.vast.parser.picker

import com.elvelin.inventory.renderer.internal.vast.parser.model.TrackingEvent
import com.elvelin.inventory.renderer.internal.vast.parser.model.VastCompanion
import com.elvelin.inventory.renderer.internal.vast.parser.model.VastIcon
import com.elvelin.inventory.renderer.internal.vast.parser.model.VastMediaFile
import org.w3c.dom.Node

/**
 * What the player needs of a picked media file. Its size is read from the media file, so a size
 * that is not a number throws NumberFormatException here.
 */
class VastMediaConfig(
    val errorUrls: List<String>,
    val impressionUrls: List<String>,
    val icon: VastIcon?,
    val mediaFile: VastMediaFile?,
    val mediaClickThrough: String?,
    val clickTrackingUrls: List<String>,
    val trackingEventMap: Map<TrackingEvent, List<String>>,
    val extensions: List<Node>,
    val version: Double,
) {
    val width: Int = mediaFile?.width?.toInt() ?: 0
    val height: Int = mediaFile?.height?.toInt() ?: 0
    var companion: VastCompanion? = null
}
