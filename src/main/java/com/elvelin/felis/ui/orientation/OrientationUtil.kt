/*
 * Derives orientation facts from the display's current rotation. One method infers the device's
 * natural orientation by comparing the rotation with the configured orientation. The other
 * combines the rotation with the full display size to name the current Orientation. Both are
 * stateless and read the display afresh on each call.
 */
package com.elvelin.felis.ui.orientation

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.view.Surface
import android.view.WindowManager
import com.elvelin.felis.core.util.getDisplayCompat
import com.elvelin.felis.core.util.getFullDisplaySize

object OrientationUtil {
    @Suppress("DEPRECATION")
    fun getScreenNaturalOrientation(context: Context): Int {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val config = context.resources.configuration
        val rotation = wm.defaultDisplay.rotation

        // The result is landscape when the configured orientation disagrees with what a
        // portrait-natural device would report, e.g. ROTATION_90 with ORIENTATION_PORTRAIT or
        // ROTATION_0 with ORIENTATION_LANDSCAPE; every other pair, including an undefined
        // configuration, yields portrait.
        return if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
            config.orientation == Configuration.ORIENTATION_LANDSCAPE ||
            (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
            config.orientation == Configuration.ORIENTATION_PORTRAIT
        ) {
            Configuration.ORIENTATION_LANDSCAPE
        } else {
            Configuration.ORIENTATION_PORTRAIT
        }
    }

    fun getScreenOrientation(activity: Activity): Orientation {
        val display = activity.getDisplayCompat()
        val displaySize = display.getFullDisplaySize()

        val width = displaySize.width
        val height = displaySize.height

        val rotation = display.rotation

        // A square display (width equal to height) matches neither side of this condition, so it
        // falls to the landscape-natural branch.
        return if (width < height && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) ||
            width > height && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
        ) {
            // If the dimensions are as expected and the rotation is either 0 or 180 OR if the dimensions are
            // flipped and the rotation is either 90 or 270:

            // The natural orientation of the device is portrait.
            when (rotation) {
                // E.g. a display measuring 2400×1080 at ROTATION_90 satisfies the second clause
                // above, so this branch applies and yields REVERSE_LANDSCAPE.
                Surface.ROTATION_0 -> Orientation.PORTRAIT
                Surface.ROTATION_90 -> Orientation.REVERSE_LANDSCAPE
                Surface.ROTATION_180 -> Orientation.REVERSE_PORTRAIT
                Surface.ROTATION_270 -> Orientation.LANDSCAPE
                else -> throw IllegalStateException("Invalid rotation")
            }
        } else {
            // The natural orientation of the device is landscape.
            when (rotation) {
                // In either branch, a rotation outside the four Surface constants throws
                // IllegalStateException.
                Surface.ROTATION_0 -> Orientation.REVERSE_LANDSCAPE
                Surface.ROTATION_90 -> Orientation.REVERSE_PORTRAIT
                Surface.ROTATION_180 -> Orientation.LANDSCAPE
                Surface.ROTATION_270 -> Orientation.PORTRAIT
                else -> throw IllegalStateException("Invalid rotation")
            }
        }
    }
}
