package com.elvelin.felis.ui.obstructions.util

import com.elvelin.felis.core.config.domain.ObstructionArea
import com.elvelin.felis.core.util.DisplaySize
import com.elvelin.felis.ui.obstructions.DisplayObstructions
import com.elvelin.felis.ui.orientation.Orientation

internal fun List<ObstructionArea>.getSafeArea(
    displaySize: DisplaySize,
    orientation: Orientation
) : DisplayObstructions.SafeArea {
    return DisplayObstructions.SafeArea(
        top = getSafeArea(displaySize, orientation, ::getTopSafeArea),
        bottom = getSafeArea(displaySize, orientation, ::getBottomSafeArea),
        left = getSafeArea(displaySize, orientation, ::getLeftSafeArea),
        right = getSafeArea(displaySize, orientation, ::getRightSafeArea),
    )
}

private fun List<ObstructionArea>.getSafeArea(
    displaySize: DisplaySize,
    orientation: Orientation,
    calculate: (
        displaySize: DisplaySize,
        orientation: Orientation,
        cutOut: ObstructionArea
    ) -> Int
): Int {
    // The largest value over all obstructions wins. An empty list, or none touching the edge,
    // gives 0.
    return maxOfOrNull { obstruction -> calculate(displaySize, orientation, obstruction) }
        ?.coerceAtLeast(0) ?: 0
}

/**
 * Returns the maximum safe area on the top,
 * -1 if the top isn't touching an edge.
 */
private fun getTopSafeArea(
    displaySize: DisplaySize,
    orientation: Orientation,
    cutOut: ObstructionArea
): Int {
    return when {
        cutOut.top != 0 -> -1
        // Corner cutouts add top space only in portrait; in landscape the left or right inset
        // reports them instead.
        cutOut.left == 0 -> if (orientation.isPortrait) cutOut.bottom else 0
        cutOut.right == displaySize.width -> if (orientation.isPortrait) cutOut.bottom else 0
        else -> cutOut.bottom
    }
}

/**
 * Returns the maximum safe area on the bottom,
 * -1 if the bottom isn't touching an edge.
 */
private fun getBottomSafeArea(
    displaySize: DisplaySize,
    orientation: Orientation,
    cutOut: ObstructionArea
): Int {
    return when {
        cutOut.bottom != displaySize.height -> -1
        // Measures the cutout's own height, since its bottom equals the display height.
        cutOut.left == 0 -> if (orientation.isPortrait) cutOut.bottom - cutOut.top else 0
        cutOut.right == displaySize.width -> if (orientation.isPortrait) cutOut.bottom - cutOut.top else 0
        else -> cutOut.bottom - cutOut.top
    }
}

/**
 * Returns the maximum safe area on the left side,
 * -1 if the left side isn't touching an edge.
 */
private fun getLeftSafeArea(
    displaySize: DisplaySize,
    orientation: Orientation,
    cutOut: ObstructionArea
): Int {
    return when {
        cutOut.left != 0 -> -1
        // Mirrors the top rule: corner cutouts add side space only in landscape.
        cutOut.top == 0 -> if (orientation.isPortrait) 0 else cutOut.right
        cutOut.bottom == displaySize.height -> if (orientation.isPortrait) 0 else cutOut.right
        else -> cutOut.right
    }
}

/**
 * Returns the maximum safe area on the right side,
 * -1 if the right side isn't touching an edge.
 */
private fun getRightSafeArea(
    displaySize: DisplaySize,
    orientation: Orientation,
    cutOut: ObstructionArea
): Int {
    return when {
        cutOut.right != displaySize.width -> -1
        // Width of the cutout, since its right edge equals the display width.
        cutOut.top == 0 -> if (orientation.isPortrait) 0 else cutOut.right - cutOut.left
        cutOut.bottom == displaySize.height -> if (orientation.isPortrait) 0 else cutOut.right - cutOut.left
        else -> cutOut.right - cutOut.left
    }
}
