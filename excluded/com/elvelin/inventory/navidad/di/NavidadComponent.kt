/*
 * Declares the singleton-scoped Dagger graph built from the listed modules and exposed as
 * NavidadGraph and NavidadDebugGraph. The companion's create builds it once per process and then
 * keeps returning that same component, so the context and O7AdsNavidad passed on later calls are
 * ignored.
 */
package com.elvelin.inventory.navidad.di

import android.content.Context
import com.elvelin.inventory.navidad.O7AdsNavidad
import com.elvelin.inventory.navidad.di.global.NavidadDebugGraph
import com.elvelin.inventory.navidad.di.global.NavidadGraph
import dagger.BindsInstance
import dagger.Component
import javax.inject.Singleton

@Singleton
@Component(
    modules = [
        A11ConfigModule::class,
        A11PrivacyModule::class,
        A11SafeAreaModule::class,
        AdStorageModule::class,
        AdUnitModule::class,
        AdSelectionComponentsModule::class,
        AdDisplayComponentsModule::class,
        CommonComponentsModule::class,
        CoroutinesModule::class,
        FelisModule::class,
        TaskExecutorModule::class,
        AdAdapterFactoryModule::class,
        InternalServiceModule::class,
        AppLifecycleModule::class,
        A11ContextModule::class,
        A11DevelopmentModule::class,
        TelemetryModule::class
    ]
)
internal interface NavidadComponent : NavidadGraph, NavidadDebugGraph {

    @Component.Factory
    interface Factory {
        fun create(@BindsInstance context: Context, @BindsInstance o7AdsNavidad: O7AdsNavidad): NavidadComponent
    }

    companion object {
        /**
         * Volatile, so a component written inside the lock is seen by threads doing the unlocked
         * read.
         */
        @Volatile
        private var instance: NavidadComponent? = null

        internal fun create(
            context: Context,
            o7AdsNavidad: O7AdsNavidad
        ): NavidadComponent {
            return instance ?: synchronized(this) {
                // Checked again inside the lock so two threads that both saw null build only one
                // component; the application context is bound rather than the caller's own
                // context.
                instance ?: DaggerNavidadComponent.factory().create(
                    context.applicationContext,
                    o7AdsNavidad
                ).also {
                    instance = it
                }
            }
        }
    }
}
