package com.elvelin.inventory.navidad.a11.pps

import kotlinx.coroutines.flow.StateFlow

/** Signals the publisher provides, such as its own id for the user. */
interface A11PublisherProvidedSignalsContext {
    val userId: StateFlow<String?>
}
