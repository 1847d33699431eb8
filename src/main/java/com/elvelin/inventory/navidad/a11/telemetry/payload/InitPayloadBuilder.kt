package com.elvelin.inventory.navidad.a11.telemetry.payload

/** Builds the init event's JSON. */
interface InitPayloadBuilder {
    suspend fun build(): String
}
