/*
 * Bundles the services supplied at construction and derives safe-area placement values from the
 * safe-area service's current mode. Both public methods read safeAreaService.safeAreaMode.value
 * once per call and branch on None, Manual or Auto. Auto asks detectSafeAreaInsets for the
 * activity's insets on every call, so results follow the mode and insets at call time and nothing
 * is cached. toString reports the runtime class names of several of the injected services.
 */
package com.elvelin.inventory.navidad

import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.Resources
import android.os.Build
import com.elvelin.inventory.navidad.a11.config.A11ConfigService
import com.elvelin.inventory.navidad.a11.dev.A11DevelopmentModeService
import com.elvelin.inventory.navidad.a11.insets.A11SafeAreaService
import com.elvelin.inventory.navidad.a11.insets.A11SafeAreaServiceImpl
import com.elvelin.inventory.navidad.a11.insets.NO_INSETS
import com.elvelin.inventory.navidad.a11.insets.detectSafeAreaInsets
import com.elvelin.inventory.navidad.a11.pps.A11PublisherProvidedSignalsContext
import com.elvelin.inventory.navidad.a11.privacy.A11PrivacyService
import com.elvelin.inventory.navidad.a11.telemetry.lifecycle.LifecycleTelemetryService
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.o7.services.AdProviderService
import com.elvelin.inventory.navidad.o7.services.AppContextService
import com.elvelin.inventory.navidad.o7.services.LegislationService
import com.elvelin.inventory.navidad.o7.services.PersistenceService
import com.elvelin.sirius.api.SafeAreaInsets
import com.elvelin.sirius.api.SafeAreaMode

/**
 * Every dependency comes from the caller except safeAreaService, which defaults to a new
 * A11SafeAreaServiceImpl when omitted.
 */
public class AppServices(
    public val configService: A11ConfigService,
    public val developmentModeService: A11DevelopmentModeService,
    public val privacyService: A11PrivacyService,
    public val persistenceService: PersistenceService,

    @Deprecated("Replace with .privacyService")
    public val legislationService: LegislationService,

    public val adProviderService: AdProviderService,
    public val appContextService: AppContextService,
    public val taskExecutorService: TaskExecutorService,
    public val publisherProvidedSignalsContext: A11PublisherProvidedSignalsContext,
    public val lifecycleTelemetry: LifecycleTelemetryService,
    public val safeAreaService: A11SafeAreaService = A11SafeAreaServiceImpl(),
) {
    /** Safe-area insets with negative values clamped to zero. */
    @SuppressLint("NewApi")
    public fun getSafeAreaPositioningInsets(activity: Activity): SafeAreaInsets =
        when (val mode = safeAreaService.safeAreaMode.value) {
            // None yields NO_INSETS, and Manual clamps each side separately, e.g. manual insets
            // left -5, top 20, right 0, bottom 30 become 0, 20, 0, 30.
            SafeAreaMode.None -> NO_INSETS
            is SafeAreaMode.Manual -> SafeAreaInsets(
                left = mode.insets.left.coerceAtLeast(0),
                top = mode.insets.top.coerceAtLeast(0),
                right = mode.insets.right.coerceAtLeast(0),
                bottom = mode.insets.bottom.coerceAtLeast(0),
            )
            // Auto returns whatever detectSafeAreaInsets reports for this activity, recomputed on
            // each call.
            SafeAreaMode.Auto -> detectSafeAreaInsets(activity)
        }

    /** Available banner width in pixels. */
    @SuppressLint("NewApi")
    public fun getAvailableBannerWidth(activity: Activity): Int {
        // Full display width from the system resources, not the activity window; used for None and
        // as the Manual fallback.
        val screenWidth = Resources.getSystem().displayMetrics.widthPixels
        return when (val mode = safeAreaService.safeAreaMode.value) {
            SafeAreaMode.None -> screenWidth
            is SafeAreaMode.Manual -> {
                // A missing or non-positive manual window width falls back to the display width,
                // e.g. window null, screen 1080, insets left 40 and right 40 give 1000.
                val windowWidth = mode.window?.widthPx?.takeIf { it > 0 } ?: screenWidth
                windowWidth - mode.insets.left - mode.insets.right
            }
            SafeAreaMode.Auto -> {
                val insets = detectSafeAreaInsets(activity)
                // Auto subtracts detected insets from the activity's window width, so on API 30
                // and above a resized window gives a narrower result than the display.
                windowWidthPx(activity) - insets.left - insets.right
            }
        }
    }

    /**
     * Suppression applies to the explicit version check below, which keeps the newer call off
     * older releases.
     */
    @SuppressLint("ObsoleteSdkInt")
    private fun windowWidthPx(activity: Activity): Int {
        // currentWindowMetrics exists from API 30 (R); older releases fall back to the whole
        // display width, so a split window is not reflected there.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.windowManager.currentWindowMetrics.bounds.width()
        } else {
            Resources.getSystem().displayMetrics.widthPixels
        }
    }

    /**
     * Lists only class names, not state; the development mode, app context, task executor and
     * safe-area services are omitted.
     */
    override fun toString(): String {
        return "AppService [" +
                "A11ConfigService - ${configService::class.java.simpleName}, " +
                "A11PrivacyService - ${privacyService::class.java.simpleName}, " +
                "PublisherProvidedSignalsContext - ${publisherProvidedSignalsContext::class.java.simpleName}, " +
                "PersistenceService - ${persistenceService::class.java.simpleName}, " +
                "LegislationService - ${legislationService::class.java.simpleName}, " +
                "AdProviderService - ${adProviderService::class.java.simpleName}, " +
                "LifecycleTelemetryService - ${lifecycleTelemetry::class.java.simpleName}" +
                "]"
    }
}
