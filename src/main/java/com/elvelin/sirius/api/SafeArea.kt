package com.elvelin.sirius.api

/** Insets, in pixels, that keep an ad clear of the display's cutouts and system bars. */
data class SafeAreaInsets(val left: Int, val top: Int, val right: Int, val bottom: Int)

/** How the app wants ads kept inside the safe area. */
sealed interface SafeAreaMode {
    /** Ads are placed with no insets. */
    data object None : SafeAreaMode

    /** The SDK reads the insets from the activity's window. */
    data object Auto : SafeAreaMode

    /** The app gives the insets, and optionally the width of its window. */
    data class Manual(val insets: SafeAreaInsets, val window: SafeAreaWindow? = null) : SafeAreaMode
}

data class SafeAreaWindow(val widthPx: Int?)

/** The screen edge a banner is anchored to. */
enum class BannerAnchor { TOP, BOTTOM, NONE }
