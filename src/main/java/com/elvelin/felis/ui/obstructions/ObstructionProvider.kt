package com.elvelin.felis.ui.obstructions

import android.app.Activity
import com.elvelin.felis.base.logger.MarkerFactory
import com.elvelin.felis.core.config.domain.ObstructionArea
import com.elvelin.felis.ui.orientation.Orientation

val LOG_MARKER = MarkerFactory.getMarker("OBSTRUCTIONS")

/** Gives the display's obstruction areas for an orientation, or null when it does not know them. */
interface ObstructionProvider {
    suspend fun getObstructionAreas(activity: Activity, orientation: Orientation): List<ObstructionArea>?
}

class DisplayObstructions {
    /** Insets, in pixels, that keep content clear of the obstructions. */
    data class SafeArea(val top: Int, val bottom: Int, val left: Int, val right: Int)
}
