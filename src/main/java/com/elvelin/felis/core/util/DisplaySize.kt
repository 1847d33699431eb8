package com.elvelin.felis.core.util

data class DisplaySize(val width: Int, val height: Int)

/** The activity has no display, so the default display is used. */
class DisplayNotAvailable : Exception("Activity display is not available")
