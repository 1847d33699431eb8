package com.elvelin.inventory.navidad.a11.insets

import android.app.Activity
import com.elvelin.felis.ui.obstructions.util.getCutoutInsets
import com.elvelin.sirius.api.SafeAreaInsets
import com.elvelin.sirius.api.SafeAreaMode
import kotlinx.coroutines.flow.StateFlow

/** The app's chosen safe-area mode, which collectors follow. */
interface A11SafeAreaService {
    val safeAreaMode: StateFlow<SafeAreaMode>

    fun setSafeAreaMode(mode: SafeAreaMode)
}

val NO_INSETS = SafeAreaInsets(0, 0, 0, 0)

/** The cutout insets of the activity's window, or none while it has no window insets. */
fun detectSafeAreaInsets(activity: Activity): SafeAreaInsets =
    activity.window?.decorView?.rootWindowInsets?.getCutoutInsets()
        ?.let { SafeAreaInsets(left = it.left, top = it.top, right = it.right, bottom = it.bottom) }
        ?: NO_INSETS
