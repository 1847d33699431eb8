/*
 * Turns raw sensor angles into Orientation values and forwards them to a caller's listener while
 * the owner's lifecycle is resumed. initOrientationEventListener must run first: it detects the
 * natural orientation once and builds an OrientationEventListener whose callback maps each angle
 * through getDeviceOrientation. It then registers this object as a lifecycle observer, so that
 * onResume enables the listener and onPause disables it.
 */
package com.elvelin.felis.ui.orientation

import android.content.Context
import android.content.res.Configuration
import android.view.OrientationEventListener
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.elvelin.felis.base.utils.logger
import javax.inject.Inject

class ScreenOrientationSensorImpl @Inject constructor() :
    ScreenOrientationSensor,
    DefaultLifecycleObserver {
    /**
     * Assigned only in initOrientationEventListener; onResume or onPause before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var orientationEventListener: OrientationEventListener

    override fun initOrientationEventListener(
        context: Context,
        lifecycleOwner: LifecycleOwner,
        listener: ScreenOrientationSensor.OrientationListener,
    ) {
        // Captured once here and reused by every callback of the listener built below.
        val isLandscapeDevice =
            OrientationUtil.getScreenNaturalOrientation(context) ==
                Configuration.ORIENTATION_LANDSCAPE

        logger().info(
            LOG_MARKER,
            "Detected ${
                if (isLandscapeDevice) {
                    "LANDSCAPE"
                } else {
                    "PORTRAIT"
                }
            } as the natural orientation of the device"
        )

        orientationEventListener =
            object : OrientationEventListener(context) {
                override fun onOrientationChanged(orientation: Int) {
                    getDeviceOrientation(isLandscapeDevice, orientation)?.let {
                        listener.onOrientationChanged(it)
                    }
                }
            }

        // Registered only after the listener is assigned, because addObserver can dispatch
        // onResume at once when the owner is already resumed, and onResume reads the lateinit
        // field.
        lifecycleOwner.lifecycle.addObserver(this)
    }

    override fun onResume(owner: LifecycleOwner) {
        orientationEventListener.enable()
    }

    override fun onPause(owner: LifecycleOwner) {
        orientationEventListener.disable()
    }

    /**
     * Checks four bands in order, each ±15° around a cardinal angle: 75–105, 255–285, 0–15 or 344
     * and up, and 165–195. The band names fit a portrait-natural device; on a landscape-natural
     * device each result shifts a quarter turn, e.g. 80° gives REVERSE_LANDSCAPE on a portrait
     * device but PORTRAIT on a landscape one. Angles between bands, such as 45°, and
     * ORIENTATION_UNKNOWN (-1) return null, so no callback is made.
     */
    internal fun getDeviceOrientation(
        isLandscapeDevice: Boolean,
        orientation: Int,
    ): Orientation? =
        when {
            isLandscapeTilted(orientation) -> {
                if (isLandscapeDevice) {
                    Orientation.PORTRAIT
                } else {
                    Orientation.REVERSE_LANDSCAPE
                }
            }

            isReverseLandscapeTilted(orientation) -> {
                if (isLandscapeDevice) {
                    Orientation.REVERSE_PORTRAIT
                } else {
                    Orientation.LANDSCAPE
                }
            }

            isPortraitTilted(orientation) -> {
                if (isLandscapeDevice) {
                    Orientation.LANDSCAPE
                } else {
                    Orientation.PORTRAIT
                }
            }

            isReversePortrait(orientation) -> {
                if (isLandscapeDevice) {
                    Orientation.REVERSE_LANDSCAPE
                } else {
                    Orientation.REVERSE_PORTRAIT
                }
            }

            else -> null
        }

    private fun isLandscapeTilted(orientation: Int) =
        NINETY_DEGREES - ORIENTATION_THRESHOLD <= orientation &&
            orientation <= NINETY_DEGREES + ORIENTATION_THRESHOLD

    /**
     * Wraps around zero; the upper part starts at 344 (359 − 15) and has no upper bound.
     */
    private fun isPortraitTilted(orientation: Int) =
        (ZERO_DEGREES <= orientation && orientation <= ZERO_DEGREES + ORIENTATION_THRESHOLD) ||
            THREE_FIFTY_NINE_DEGREES - ORIENTATION_THRESHOLD <= orientation

    private fun isReverseLandscapeTilted(orientation: Int) =
        TWO_SEVENTY_DEGREES - ORIENTATION_THRESHOLD <= orientation &&
            orientation <= TWO_SEVENTY_DEGREES + ORIENTATION_THRESHOLD

    private fun isReversePortrait(orientation: Int) =
        ONE_EIGHTY_DEGREES - ORIENTATION_THRESHOLD <= orientation &&
            orientation <= ONE_EIGHTY_DEGREES + ORIENTATION_THRESHOLD

    companion object {
        private const val ONE_EIGHTY_DEGREES = 180
        private const val TWO_SEVENTY_DEGREES = 270
        private const val ZERO_DEGREES = 0
        private const val NINETY_DEGREES = 90
        private const val THREE_FIFTY_NINE_DEGREES = 359

        private const val ORIENTATION_THRESHOLD = 15
    }
}
