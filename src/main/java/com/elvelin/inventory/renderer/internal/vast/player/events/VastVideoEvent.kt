package com.elvelin.inventory.renderer.internal.vast.player.events

/** Playback events of a VAST video that are reported to the ad's trackers. */
enum class VastVideoEvent { VIDEO_STARTED, VIDEO_FIRST_QUARTILE, VIDEO_MIDPOINT, VIDEO_THIRD_QUARTILE }
