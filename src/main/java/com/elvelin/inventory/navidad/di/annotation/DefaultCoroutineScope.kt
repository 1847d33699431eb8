package com.elvelin.inventory.navidad.di.annotation

import javax.inject.Qualifier

/** The SDK's default coroutine scope, for background work. */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class DefaultCoroutineScope
