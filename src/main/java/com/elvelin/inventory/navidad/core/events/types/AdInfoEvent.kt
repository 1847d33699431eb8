package com.elvelin.inventory.navidad.core.events.types

/** The SDK's own record of a loaded ad, handed to the load callback. */
data class AdInfo(val impressionId: String)
