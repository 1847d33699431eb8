/*
 * Turns the event attribute of a VAST Tracking element into an enum entry by matching the exact
 * string stored in value.
 */
package com.elvelin.inventory.renderer.internal.vast.parser.model

/** The VAST tracking events, by the names the `event` attribute gives them. */
enum class TrackingEvent(val value: String) {
    CREATIVE_VIEW("creativeView"),
    START("start"),
    FIRST_QUARTILE("firstQuartile"),
    MIDPOINT("midpoint"),
    THIRD_QUARTILE("thirdQuartile"),
    COMPLETE("complete"),
    MUTE("mute"),
    UNMUTE("unmute"),
    PAUSE("pause"),
    RESUME("resume"),
    REWIND("rewind"),
    SKIP("skip"),
    PLAYER_EXPAND("playerExpand"),
    PLAYER_COLLAPSE("playerCollapse"),
    PROGRESS("progress"),
    CLOSE_LINEAR("closeLinear"),
    CLOSE("close"),
    FULLSCREEN("fullscreen"),
    EXIT_FULLSCREEN("exitFullscreen"),
    EXPAND("expand"),
    COLLAPSE("collapse"),
    ACCEPT_INVITATION("acceptInvitation");

    companion object {
        /**
         * Scans the entries in order with an exact, case-sensitive match, so "start" gives START,
         * while "Start" or a name that is not listed gives null.
         */
        fun getTrackingEventForValue(value: String): TrackingEvent? = entries.firstOrNull { it.value == value }
    }
}
