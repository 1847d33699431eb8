/*
 * Builds and caches one ad unit object per identifier for each ad format, so every caller asking
 * for the same format and identifier shares one instance. Each getter wraps the identifier and its
 * format constant in AdUnits. It then asks AdSelectorControllerRegistry for a selector controller
 * and AdDisplayControllerRegistry for the matching display controller, and hands both to the
 * format's ad unit class. Interstitial, banner, rewarded and MREC units also receive the shared
 * scope, the main immediate dispatcher and lifecycle telemetry. Nothing is ever removed from the
 * caches, so a unit lives as long as the registry.
 */
package com.elvelin.inventory.navidad.core.registry

import android.content.Context
import com.elvelin.inventory.api.core.AdType
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.a11.telemetry.lifecycle.LifecycleTelemetryService
import com.elvelin.inventory.navidad.ads.banners.core.BannerAdUnit
import com.elvelin.inventory.navidad.ads.gamewallgrid.GameWallGridAdUnit
import com.elvelin.inventory.navidad.ads.interstitials.core.InterstitialAdUnit
import com.elvelin.inventory.navidad.ads.mrec.core.MrecAdUnit
import com.elvelin.inventory.navidad.ads.natives.core.NativeAdUnit
import com.elvelin.inventory.navidad.ads.rewarded.core.RewardedAdUnit
import com.elvelin.inventory.navidad.ads.splash.core.HotSplashAdUnit
import com.elvelin.inventory.navidad.ads.splash.core.SplashAdUnit
import com.elvelin.inventory.navidad.di.annotation.DefaultCoroutineScope
import com.elvelin.inventory.navidad.di.annotation.MainImmediateCoroutineDispatcher
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope

@Singleton
class AdUnitRegistry @Inject constructor(
    private val selectorControllerRegistry: AdSelectorControllerRegistry,
    private val displayControllerRegistry: AdDisplayControllerRegistry,
    private val appContext: Context,

    @param:DefaultCoroutineScope  private val appScope : CoroutineScope,
    @param:MainImmediateCoroutineDispatcher private val mainDispatcher : CoroutineDispatcher,

    private val lifecycleTelemetry: LifecycleTelemetryService,

) {

    /**
     * Each format has its own map keyed by the raw identifier, so one string such as "home" used
     * for interstitial and banner yields two separate units built with different AdTypes.
     */
    private val cacheInterstitialAdUnit : ConcurrentHashMap<String, AdType.Interstitial> = ConcurrentHashMap()

    private val cacheBannerAdUnit : ConcurrentHashMap<String, AdType.Banner> = ConcurrentHashMap()

    private val cacheRewardedAdUnit : ConcurrentHashMap<String, AdType.Rewarded> = ConcurrentHashMap()

    private val cacheMrecAdUnit : ConcurrentHashMap<String, AdType.Mrec> = ConcurrentHashMap()

    private val cacheNativeAdUnit : ConcurrentHashMap<String, AdType.Native> = ConcurrentHashMap()

    private val cacheSplashAdUnit : ConcurrentHashMap<String, AdType.Splash> = ConcurrentHashMap()

    /**
     * Kept apart from the splash cache although both hold AdType.Splash: one identifier gives a
     * SplashAdUnit with AdTypes.SPLASH here and a HotSplashAdUnit with AdTypes.HOT_SPLASH there.
     */
    private val cacheHotSplashAdUnit : ConcurrentHashMap<String, AdType.Splash> = ConcurrentHashMap()

    private val cacheGameWallGridAdUnit : ConcurrentHashMap<String, AdType.GameWallGrid> = ConcurrentHashMap()


    fun getInterstitialAdUnit(unitId : String): AdType.Interstitial {
        // On a ConcurrentMap, getOrPut stores the built unit only if the key is still absent, so
        // racing first calls all return the one stored instance, though the block may run more
        // than once and query the controller registries again.
        return cacheInterstitialAdUnit.getOrPut(unitId) {
            val adUnit = AdUnits(unitId, AdTypes.INTERSTITIAL)
            InterstitialAdUnit(
                adUnit,
                selectorControllerRegistry.getInstance(adUnit),
                displayControllerRegistry.getInterstitialAdDisplayController(adUnit),
                appScope,
                mainDispatcher,
                lifecycleTelemetry,
            )
        }
    }

    /**
     * Unlike the other formats, the selector comes from getBannerInstance rather than getInstance,
     * and appContext is passed before the scope.
     */
    fun getBannerAdUnit(unitId: String): AdType.Banner {
        return cacheBannerAdUnit.getOrPut(unitId) {
            val adUnit = AdUnits(unitId, AdTypes.BANNER)
            BannerAdUnit(
                adUnit,
                selectorControllerRegistry.getBannerInstance(adUnit),
                displayControllerRegistry.getBannerAdDisplayController(adUnit),

                appContext,
                appScope,
                mainDispatcher,
                lifecycleTelemetry,
            )
        }
    }

    /**
     * The selector comes from getRewardedInstance; scope, dispatcher and telemetry follow in the
     * same order as for interstitials.
     */
    fun getRewardedAdUnit(unitId: String): AdType.Rewarded {
        return cacheRewardedAdUnit.getOrPut(unitId) {
            val adUnit = AdUnits(unitId, AdTypes.REWARDED)
            RewardedAdUnit(
                adUnit,
                selectorControllerRegistry.getRewardedInstance(adUnit),
                displayControllerRegistry.getRewardedAdDisplayController(adUnit),
                appScope,
                mainDispatcher,
                lifecycleTelemetry,
            )
        }
    }

    /**
     * Uses the generic getInstance selector but, like banners, also receives appContext ahead of
     * the scope and dispatcher.
     */
    fun getMrecAdUnit(unitId: String): AdType.Mrec {
        return cacheMrecAdUnit.getOrPut(unitId) {
            val adUnit = AdUnits(unitId, AdTypes.MREC)
            MrecAdUnit(
                adUnit,
                selectorControllerRegistry.getInstance(adUnit),
                displayControllerRegistry.getMrecAdDisplayController(adUnit),
                appContext,
                appScope,
                mainDispatcher,
                lifecycleTelemetry,
            )
        }
    }

    /**
     * Native, splash, hot splash and game wall grid units get only the unit and its two
     * controllers, with no scope, dispatcher, context or telemetry.
     */
    fun getNativeAdUnit(unitId: String): AdType.Native {
        return cacheNativeAdUnit.getOrPut(unitId) {
            val adUnit = AdUnits(unitId, AdTypes.NATIVE)
            NativeAdUnit(
                adUnit,
                selectorControllerRegistry.getInstance(adUnit),
                displayControllerRegistry.getNativeAdDisplayController(adUnit),
            )
        }
    }

    fun getSplashAdUnit(unitId: String): AdType.Splash {
        return cacheSplashAdUnit.getOrPut(unitId) {
            val adUnit = AdUnits(unitId, AdTypes.SPLASH)
            SplashAdUnit(
                adUnit,
                selectorControllerRegistry.getInstance(adUnit),
                displayControllerRegistry.getSplashAdDisplayController(adUnit),
            )
        }
    }

    fun getHotSplashAdUnit(unitId: String): AdType.Splash {
        return cacheHotSplashAdUnit.getOrPut(unitId) {
            val adUnit = AdUnits(unitId, AdTypes.HOT_SPLASH)
            HotSplashAdUnit(
                adUnit,
                selectorControllerRegistry.getInstance(adUnit),
                displayControllerRegistry.getHotSplashAdDisplayController(adUnit),
            )
        }
    }

    /**
     * A repeat call with an equal identifier returns the cached GameWallGridAdUnit without
     * touching either controller registry.
     */
    fun getGameWallGridAdUnit(unitId: String): AdType.GameWallGrid {
        return cacheGameWallGridAdUnit.getOrPut(unitId) {
            val adUnit = AdUnits(unitId, AdTypes.GAME_WALL_GRID)
            GameWallGridAdUnit(
                adUnit,
                selectorControllerRegistry.getInstance(adUnit),
                displayControllerRegistry.getGameWallGridAdDisplayController(adUnit),
            )
        }
    }

}
