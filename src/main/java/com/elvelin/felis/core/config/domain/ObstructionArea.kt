package com.elvelin.felis.core.config.domain

/** A rectangle of the display, in portrait pixels, that content should not be drawn under. */
data class ObstructionArea(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
    val isTransparent: Boolean,
)

/** The remote config's facts about this device model. */
data class DeviceInfo(val displayObstructions: DisplayObstructionsInfo?)

/** Known obstructions; [isOverrideSdkApi] says they take precedence over the platform's. */
data class DisplayObstructionsInfo(
    val isOverrideSdkApi: Boolean,
    val obstructionAreas: List<ObstructionArea>,
)
