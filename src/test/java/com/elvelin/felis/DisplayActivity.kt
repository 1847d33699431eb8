package com.elvelin.felis

import android.app.Activity
import org.robolectric.Robolectric
import org.robolectric.util.ReflectionHelpers

/**
 * An activity whose context is marked as an activity context, as Android marks it, so that
 * Activity.getDisplay works under Robolectric.
 */
fun displayActivity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get().apply {
    ReflectionHelpers.setField(baseContext, "mContextType", 2)
}
