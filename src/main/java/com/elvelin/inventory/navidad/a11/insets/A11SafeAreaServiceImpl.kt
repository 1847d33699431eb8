/*
 * Holds the current safe-area mode as observable state, starting at `Auto`. It is a singleton, so
 * everyone who reads or sets the mode shares one value.
 */
package com.elvelin.inventory.navidad.a11.insets

import com.elvelin.felis.base.utils.logger
import com.elvelin.sirius.api.SafeAreaMode

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
internal class A11SafeAreaServiceImpl @Inject constructor() : A11SafeAreaService {

    private val _safeAreaMode = MutableStateFlow<SafeAreaMode>(SafeAreaMode.Auto)
    /**
     * This is a read-only view; only `setSafeAreaMode` changes the value.
     */
    override val safeAreaMode: StateFlow<SafeAreaMode> = _safeAreaMode.asStateFlow()

    override fun setSafeAreaMode(mode: SafeAreaMode) {
        logger().debug("safeAreaMode: $mode")
        // StateFlow ignores a value equal to the current one, so setting the same mode again does
        // not notify collectors.
        _safeAreaMode.value = mode
    }
}
