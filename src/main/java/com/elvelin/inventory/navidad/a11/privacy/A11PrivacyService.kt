package com.elvelin.inventory.navidad.a11.privacy

import kotlinx.coroutines.flow.StateFlow

/** The app's privacy settings; null where the app has said nothing. */
interface A11PrivacyService {
    fun isChildDirected(): Boolean?

    val doNotSell: StateFlow<Boolean?>
}
