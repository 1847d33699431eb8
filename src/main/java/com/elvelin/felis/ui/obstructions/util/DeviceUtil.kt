/*
 * Checks for Android 9 or newer, and puts a display size's dimensions into portrait order.
 */
package com.elvelin.felis.ui.obstructions.util

import android.os.Build
import com.elvelin.felis.core.util.DisplaySize

internal fun isNativeObstructionsApiSupported(): Boolean {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
}

internal fun DisplaySize.toPortraitSize(): DisplaySize {
    // Square sizes stay unchanged.
    return if (width > height) DisplaySize(height, width) else this
}
