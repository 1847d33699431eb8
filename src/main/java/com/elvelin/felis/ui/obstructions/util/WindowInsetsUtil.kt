/*
 * Reads the display cutout's insets from window insets into a CutoutInsets, using the typed insets
 * API from Android 11 onward.
 */
package com.elvelin.felis.ui.obstructions.util

import android.os.Build
import android.view.WindowInsets

internal fun WindowInsets.getCutoutInsets(): CutoutInsets {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        getInsets(WindowInsets.Type.displayCutout()).let {
            CutoutInsets(
                left = it.left,
                top = it.top,
                right = it.right,
                bottom = it.bottom,
            )
        }
    } else {
        // Before Android 11 the system window insets are used, and these can include system bars
        // as well as the cutout.
        CutoutInsets(
            left = systemWindowInsetLeft,
            top = systemWindowInsetTop,
            right = systemWindowInsetRight,
            bottom = systemWindowInsetBottom,
        )
    }
}
