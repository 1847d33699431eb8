/*
 * Defines the four device orientations, each marked as portrait or not, and the contract for a
 * sensor that passes orientation changes to a listener.
 */
package com.elvelin.felis.ui.orientation

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.elvelin.felis.base.logger.MarkerFactory

val LOG_MARKER = MarkerFactory.getMarker("ORIENTATION")

/**
 * Both portrait entries have isPortrait set to true, so a caller that tests isPortrait treats
 * REVERSE_PORTRAIT the same as PORTRAIT.
 */
enum class Orientation(val isPortrait: Boolean) {
    PORTRAIT(true),
    LANDSCAPE(false),
    REVERSE_PORTRAIT(true),
    REVERSE_LANDSCAPE(false),
}

/** Reports the device's physical orientation while a lifecycle owner is resumed. */
interface ScreenOrientationSensor {
    fun initOrientationEventListener(context: Context, lifecycleOwner: LifecycleOwner, listener: OrientationListener)

    interface OrientationListener {
        fun onOrientationChanged(orientation: Orientation)
    }
}
