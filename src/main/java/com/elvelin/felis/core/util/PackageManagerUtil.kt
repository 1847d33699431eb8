/*
 * Wraps the PackageManager lookups for packages, applications, activities and intent resolution so
 * that callers pass a plain Int flag mask on every API level. Each function checks the SDK level
 * at runtime: on API 33 and above it wraps the mask in the matching typed flags object, and below
 * that it calls the deprecated Int overload. The functions share no state and need no call order.
 */
package com.elvelin.felis.core.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Build

/**
 * Compatibility extensions for PackageManager to handle Android 13 (API 33) and higher.
 * Standardizes package and activity information retrieval across different API levels.
 */

fun PackageManager.getPackageInfoCompat(packageName: String, flags: Int = 0): PackageInfo =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // The Int mask is widened to Long because the typed flag objects take a Long. A package
        // that is not installed still makes this throw NameNotFoundException.
        getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
    } else {
        @Suppress("DEPRECATION")
        getPackageInfo(packageName, flags)
    }

fun PackageManager.getApplicationInfoCompat(packageName: String, flags: Int = 0): ApplicationInfo =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getApplicationInfo(packageName, PackageManager.ApplicationInfoFlags.of(flags.toLong()))
    } else {
        @Suppress("DEPRECATION")
        getApplicationInfo(packageName, flags)
    }

fun PackageManager.getActivityInfoCompat(
    context: Context,
    activityClass: Class<*>,
    flags: Int = 0,
): ActivityInfo {
    // The component name pairs the context's package name with the activity's class name, so the
    // activity is looked up in the context's own package.
    val componentName = ComponentName(context, activityClass)
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getActivityInfo(componentName, PackageManager.ComponentInfoFlags.of(flags.toLong()))
    } else {
        @Suppress("DEPRECATION")
        getActivityInfo(componentName, flags)
    }
}

fun PackageManager.queryIntentActivitiesCompat(
    intent: Intent,
    flags: Int = 0,
): List<ResolveInfo> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(flags.toLong()))
    } else {
        @Suppress("DEPRECATION")
        queryIntentActivities(intent, flags)
    }
