/*
 * Supplies view model creation extras, using the given producer's result when it is non-null and
 * the activity's default extras otherwise.
 */
package com.elvelin.inventory.renderer.internal.mraid.fullscreen

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

internal class ViewModelExtrasProducer(private val extrasProducer: (() -> CreationExtras?)?, private val activity: ComponentActivity) : () -> CreationExtras {
  override fun invoke(): CreationExtras = extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
