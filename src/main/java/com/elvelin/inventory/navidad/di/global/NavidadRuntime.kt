package com.elvelin.inventory.navidad.di.global

import com.elvelin.inventory.navidad.a11.config.A11ConfigService
import com.elvelin.inventory.navidad.a11.config.work.A11ConfigWorkScheduler

/**
 * The running SDK's services for code that Android creates on its own, such as workers. The
 * SDK's start fills it and its shutdown empties it.
 */
object NavidadRuntime {
    private class Services(val configService: A11ConfigService, val workScheduler: A11ConfigWorkScheduler)

    @Volatile
    private var services: Services? = null

    val isInitialized: Boolean
        get() = services != null

    val a11ConfigService: A11ConfigService
        get() = checkNotNull(services) { "Navidad runtime is not initialized" }.configService

    val a11ConfigWorkScheduler: A11ConfigWorkScheduler
        get() = checkNotNull(services) { "Navidad runtime is not initialized" }.workScheduler

    fun initialize(configService: A11ConfigService, workScheduler: A11ConfigWorkScheduler) {
        services = Services(configService, workScheduler)
    }

    fun shutdown() {
        services = null
    }
}
