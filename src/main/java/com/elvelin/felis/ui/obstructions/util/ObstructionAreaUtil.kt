/*
 * Maps an obstruction rectangle given in portrait coordinates onto another orientation. It mirrors
 * the rectangle for reverse portrait and swaps axes for the two landscape cases, and transparency
 * carries over unchanged.
 */
package com.elvelin.felis.ui.obstructions.util

import com.elvelin.felis.core.config.domain.ObstructionArea
import com.elvelin.felis.core.util.DisplaySize
import com.elvelin.felis.ui.orientation.Orientation

/**
 * Rotates an [ObstructionArea] from Portrait orientation to the given [targetOrientation].
 */
internal fun ObstructionArea.convertFromPortraitOrientation(
    targetOrientation: Orientation,
    displaySize: DisplaySize,
) : ObstructionArea {
    if (targetOrientation == Orientation.PORTRAIT) {
        return this
    }
    // Normalising first means a landscape displaySize still yields portrait width and height.
    val portraitSize = displaySize.toPortraitSize()

    return when (targetOrientation) {
        Orientation.REVERSE_PORTRAIT -> ObstructionArea(
            left = portraitSize.width - right,
            top = portraitSize.height - bottom,
            right = portraitSize.width - left,
            bottom = portraitSize.height - top,
            isTransparent
        )
        Orientation.REVERSE_LANDSCAPE -> ObstructionArea(
            left = top,
            top = portraitSize.width - right,
            right = bottom,
            bottom = portraitSize.width - left,
            isTransparent
        )
        // Example on a 1080x2340 portrait: a top notch at x 400..680, y 0..80 becomes x
        // 2260..2340, y 400..680, on the right edge.
        Orientation.LANDSCAPE -> ObstructionArea(
            left = portraitSize.height - bottom,
            top = left,
            right = portraitSize.height - top,
            bottom = right,
            isTransparent
        )
        else -> error("'$targetOrientation' not supported")
    }
}
