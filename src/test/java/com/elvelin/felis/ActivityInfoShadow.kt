package com.elvelin.felis

import android.content.ComponentName
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

/**
 * Robolectric 4.18.1 answers activity lookups only through the int-flags form; this passes the
 * API 33 ComponentInfoFlags form on to it.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ActivityInfoShadow : ShadowApplicationPackageManager() {
    @Implementation
    protected fun getActivityInfo(component: ComponentName, flags: PackageManager.ComponentInfoFlags): ActivityInfo =
        getActivityInfo(component, flags.value.toInt())
}
