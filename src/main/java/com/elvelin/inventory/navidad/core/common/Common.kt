package com.elvelin.inventory.navidad.core.common

import android.content.res.Resources
import kotlin.math.roundToInt

/** Runs the SDK's background work; handed in by the SDK's caller. */
interface TaskExecutorService

/** This many dp in pixels, on the device's display. */
val Int.px: Int
    get() = (this * Resources.getSystem().displayMetrics.density).roundToInt()
