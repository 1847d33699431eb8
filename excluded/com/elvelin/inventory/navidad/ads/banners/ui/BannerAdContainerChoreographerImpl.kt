/*
 * Attaches banner ads to an app-supplied host view and keeps that view's safe-area insets current.
 * setHostView records the host, applies the initial insets, starts a coroutine that re-applies
 * insets on each safe-area mode change, and creates the BannerAdContainer once. The isAdjustable
 * flag is shared by container creation and expireAdAfterHide, so it must be set before the first
 * setHostView to reach the container. clean stops the observer and drops the activity before the
 * base class cleans up.
 */
package com.elvelin.inventory.navidad.ads.banners.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup

import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.a11.adapters.banner.view.A11ModalHostView
import com.elvelin.inventory.navidad.ads.banners.BannerAdAdapter
import com.elvelin.inventory.navidad.ads.util.adcontainer.BaseAdContainerChoreographer
import com.elvelin.inventory.navidad.core.adapters.AdAdapterShowCallback
import com.elvelin.sirius.api.SafeAreaMode

import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject

import java.lang.ref.WeakReference

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import timber.log.Timber

internal class BannerAdContainerChoreographerImpl @AssistedInject constructor(
    @Assisted override val adUnit: AdUnits,
    private val appServices: AppServices
) : BaseAdContainerChoreographer<BannerAdAdapter>(), BannerAdContainerChoreographer {
    /**
     * Held weakly so this object does not keep a finished activity alive; inset lookups receive
     * null once the activity is gone or after clean.
     */
    var hostActivityRef: WeakReference<Activity>? = null
    /**
     * Passed to the container only when it is first created, and also returned by
     * expireAdAfterHide.
     */
    private var isAdjustable: Boolean = false
    private var safeAreaJob: Job? = null

    @AssistedFactory
    interface Factory {
        fun create(adUnit: AdUnits): BannerAdContainerChoreographerImpl
    }

    override fun getProviderAdView(
        adAdapter: BannerAdAdapter,
        adAdapterShowCallback: AdAdapterShowCallback
    ): View {
        Timber.v("$adUnit   Choreographer getProviderAdView(${adAdapter.adProviderId})")
        return adAdapter.getProviderAdView(adAdapterShowCallback)
    }

    override fun setIsAdjustable(value: Boolean) {
        Timber.v("$adUnit   Choreographer setIsAdjustable($value)")
        isAdjustable = value
    }

    override fun setHostView(activity: Activity, hostView: A11ModalHostView) {
        Timber.v("$adUnit   Choreographer updateAppAdContainer() - Entry")
        setAppAdContainer(hostView as ViewGroup)
        hostActivityRef = WeakReference(activity)
        hostView.applySafeAreaInsets(appServices.getSafeAreaPositioningInsets(activity))

        // Started before the container check so every new host view gets its own observer, even
        // when the container already exists.
        observeSafeAreaChanges(hostView)

        // The container is created only once; later host views reuse it, and a later isAdjustable
        // change does not rebuild it.
        if (navidadAdContainer == null) {
            Timber.v("$adUnit   Choreographer updateAppAdContainer() - setup navidadAdContainer")
            navidadAdContainer = BannerAdContainer(activity, appServices, isAdjustable)
        }
        Timber.v("$adUnit   Choreographer updateAppAdContainer() - Exit")
    }

    private fun observeSafeAreaChanges(hostView: A11ModalHostView) {
        // Cancelling the earlier job keeps one collector at a time, so an old host view stops
        // receiving inset updates.
        safeAreaJob?.cancel()
        safeAreaJob = appServices.taskExecutorService.scope.launch {
            appServices.safeAreaService.safeAreaMode.collect { safeAreaMode ->
                Timber.v("$adUnit Choreographer observeSafeAreaChanges: $safeAreaMode")
                hostView.applySafeAreaInsets(
                    when (safeAreaMode) {
                        SafeAreaMode.FULL -> appServices.getSafeAreaPositioningInsets(
                            hostActivityRef?.get(),
                            withDisplayCutouts = true,
                            withStatusBarInsets = true,
                            withNavBarInsets = true
                        )

                        SafeAreaMode.POSITIONING -> appServices.getSafeAreaPositioningInsets(
                            hostActivityRef?.get()
                        )

                        // Each mode maps to one inset query; FULL also asks for display cutout,
                        // status bar and navigation bar insets, while POSITIONING uses the default
                        // query.
                        SafeAreaMode.NONE -> appServices.getNoSafeAreaPositioningInsets(hostActivityRef?.get())
                    }
                )

            }
        }
    }

    override fun clean() {
        // The job is cancelled first so the collector cannot read the activity reference while it
        // is being cleared.
        safeAreaJob?.cancel()
        safeAreaJob = null
        hostActivityRef = null
        super.clean()
    }

    fun setBannerAdContainer(container: BannerAdContainer) {
        this.navidadAdContainer = container
    }

    /**
     * An adjustable banner is expired once hidden; a fixed one is kept.
     */
    override fun expireAdAfterHide(): Boolean {
        return isAdjustable
    }
}
