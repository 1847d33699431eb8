/*
 * Gets an Activity's display in a way that works on every API level, and reads that display's full
 * real size in pixels.
 */
package com.elvelin.felis.core.util

import android.app.Activity
import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.util.DisplayMetrics
import android.view.Display

import com.elvelin.felis.errorreporting.FelisErrorReporting

fun Activity.getDisplayCompat(): Display {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // From Android R onward the Activity's display can be null. That case is reported as a
        // non-fatal error, and the code then falls back to display id 0, the default display.
        display ?: run {
            FelisErrorReporting.reportNonFatalError(DisplayNotAvailable())
            (getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).getDisplay(0)!!
        }
    } else {
        @Suppress("DEPRECATION") windowManager.defaultDisplay!!
    }
}

fun Display.getFullDisplaySize(): DisplaySize {
    val metrics = DisplayMetrics()
    // getRealMetrics includes areas taken by system decorations such as the navigation bar, so the
    // size is the whole screen.
    @Suppress("DEPRECATION") this.getRealMetrics(metrics)
    return DisplaySize(metrics.widthPixels, metrics.heightPixels)
}
