/*
 * Reads a typed Parcelable extra from an Intent, using the class-checked getter from Android 13
 * onward and the deprecated untyped getter before that.
 */
package com.elvelin.felis.core.util

import android.content.Intent
import android.os.Build
import android.os.Parcelable

inline fun <reified T : Parcelable> Intent.getParcelableExtraCompat(name: String): T? {
    return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        @Suppress("DEPRECATION")
        getParcelableExtra(name)
    } else {
        getParcelableExtra(name, T::class.java)
    }
}
