/*
 * Decides whether the first cutout rectangle is in downscaled app coordinates by checking that it
 * is no larger than the root window's cutout insets. The display edge the cutout touches picks the
 * helper, and that edge is matched against both the app size and the size multiplied by appScale.
 * Top and bottom helpers use their own inset when it is nonzero, and otherwise a side inset. Cases
 * that match no edge fall back to true.
 */
package com.elvelin.felis.ui.obstructions.util

import android.graphics.Rect
import android.view.View
import com.elvelin.felis.core.util.DisplaySize
import kotlin.math.roundToInt

internal fun isDisplayCutoutDownscaled(
    view: View,
    boundingRects: List<Rect>,
    appDisplaySize: DisplaySize,
    appScale: Float,
): Boolean {
    // Example: 720x1560 at scale 1.5 gives 1080x2340, so the edge tests accept either coordinate
    // space.
    val physicalDisplaySize = DisplaySize(
        width = (appDisplaySize.width * appScale).roundToInt(),
        height = (appDisplaySize.height * appScale).roundToInt()
    )
    // Throws if boundingRects is empty, and only the first rect is examined.
    val cutout = boundingRects[0]
    val insets = view.rootWindowInsets.getCutoutInsets()
    val isDownscaled = when {
        cutout.top == 0 -> isTopCutoutDownscaled(cutout, appDisplaySize, physicalDisplaySize, insets)
        cutout.bottom == appDisplaySize.height || cutout.bottom == physicalDisplaySize.height -> isBottomCutoutDownscaled(cutout, appDisplaySize, physicalDisplaySize, insets)
        cutout.left == 0 -> isLeftCutoutDownscaled(cutout, insets)
        cutout.right == appDisplaySize.width || cutout.right == physicalDisplaySize.width -> isRightCutoutDownscaled(cutout, insets)
        else -> null
    }
    // Default to downscaled when the cutout can't be matched to a display edge
    return isDownscaled ?: true
}

private fun isTopCutoutDownscaled(
    cutout: Rect,
    appDisplaySize: DisplaySize,
    physicalScreenSize: DisplaySize,
    insets: CutoutInsets,
): Boolean? {
    return when {
        // A cutout no taller than the top inset counts as downscaled, for example height 80
        // against an inset of 120.
        insets.top != 0 -> cutout.height() <= insets.top
        // With a zero top inset, a cutout in the top corner is judged by its width against the
        // side inset.
        cutout.left == 0 -> cutout.width() <= insets.left
        cutout.right == appDisplaySize.width || cutout.right == physicalScreenSize.width -> {
            cutout.width() <= insets.right
        }
        else -> {
            null
        }
    }
}

private fun isBottomCutoutDownscaled(
    cutout: Rect,
    appDisplaySize: DisplaySize,
    physicalScreenSize: DisplaySize,
    insets: CutoutInsets,
): Boolean? {
    return when {
        insets.bottom != 0 -> cutout.height() <= insets.bottom
        cutout.left == 0 -> cutout.width() <= insets.left
        cutout.right == appDisplaySize.width || cutout.right == physicalScreenSize.width -> {
            cutout.width() <= insets.right
        }
        else -> {
            null
        }
    }
}

private fun isLeftCutoutDownscaled(cutout: Rect, insets: CutoutInsets): Boolean {
    return cutout.width() <= insets.left
}

private fun isRightCutoutDownscaled(cutout: Rect, insets: CutoutInsets): Boolean {
    return cutout.width() <= insets.right
}
