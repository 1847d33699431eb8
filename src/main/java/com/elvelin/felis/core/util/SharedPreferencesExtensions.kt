/*
 * Reads typed SharedPreferences values so that a key stored under another type gives the caller's
 * default instead of a crash. Each getter runs its normal read through safePrefRead, which turns a
 * ClassCastException into null, and the elvis operator then substitutes the default.
 */
package com.elvelin.felis.core.util

import android.content.SharedPreferences

import com.elvelin.felis.base.logger.internal

import timber.log.Timber

/**
 * Safe wrappers for SharedPreferences that handle type mismatches gracefully.
 * Logs an error and returns the default instead of throwing ClassCastException.
 */

fun SharedPreferences.getStringSafe(key: String, default: String?): String? =
    safePrefRead(key) { getString(key, default) } ?: default

fun SharedPreferences.getBooleanSafe(key: String, default: Boolean): Boolean =
    safePrefRead(key) { getBoolean(key, default) } ?: default

fun SharedPreferences.getIntSafe(key: String, default: Int): Int =
    safePrefRead(key) { getInt(key, default) } ?: default

fun SharedPreferences.getLongSafe(key: String, default: Long): Long =
    safePrefRead(key) { getLong(key, default) } ?: default

fun SharedPreferences.getFloatSafe(key: String, default: Float): Float =
    safePrefRead(key) { getFloat(key, default) } ?: default

/**
 * The function is inline, so the read lambda runs in place. Only ClassCastException is caught, so
 * any other exception still reaches the caller.
 */
private inline fun <T> safePrefRead(key: String, read: () -> T): T? {
    return try {
        read()
    } catch (e: ClassCastException) {
        Timber.internal("SafePrefs").e(e, "Type mismatch reading pref '$key', using default")
        null
    }
}
