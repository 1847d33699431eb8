package com.elvelin.inventory.renderer.internal.vast.player.stopwatch

import com.elvelin.inventory.renderer.internal.vast.player.events.VastVideoEvent

/**
 * The points of a video, in percent played, that QuartileTracker watches. Completion has no
 * event here: the player reports it when playback ends.
 */
internal enum class VideoQuartile(val percentage: Int, val event: VastVideoEvent?) {
    START(0, VastVideoEvent.VIDEO_STARTED),
    FIRST_QUARTILE(25, VastVideoEvent.VIDEO_FIRST_QUARTILE),
    MIDPOINT(50, VastVideoEvent.VIDEO_MIDPOINT),
    THIRD_QUARTILE(75, VastVideoEvent.VIDEO_THIRD_QUARTILE),
    COMPLETE(100, null),
}
