package com.elvelin.felis.core.networking.util

/** The app key the SDK was started with. */
object AppKeyHolder {
    @Volatile
    var appKey: String = ""
}
