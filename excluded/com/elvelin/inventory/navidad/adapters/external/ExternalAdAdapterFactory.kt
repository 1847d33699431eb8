/*
 * Creates external ad adapters directly from an adapter creation context. It first resolves an SDK
 * proxy factory through the ad provider service and then builds a proxy from the context's
 * placements, payload, ad-based flag and server URL. The rewarded-interstitial adapter type uses a
 * separate lookup for this. The proxy is then wrapped in the adapter class that matches the ad
 * unit type, and the proxy is cast to that type's proxy interface. The function returns null when
 * no factory is found or when the ad type has no branch. SDK initialization is delegated to the
 * shared external helpers, and the network-id matching members report no implementations and no
 * match.
 */
package com.elvelin.inventory.navidad.adapters.external

import android.content.Context

import com.elvelin.inventory.api.adapter.AdProviderProxy
import com.elvelin.inventory.api.adapter.AdProviderProxyFactory
import com.elvelin.inventory.api.adapter.BannerAdProviderProxy
import com.elvelin.inventory.api.adapter.FullpageAdProviderProxy
import com.elvelin.inventory.api.adapter.MrecAdProviderProxy
import com.elvelin.inventory.api.adapter.NativeAdProviderProxy
import com.elvelin.inventory.api.adapter.SplashAdProviderProxy
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.dispatcher.BaseAdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.factories.BaseAdAdapterFactory
import com.elvelin.inventory.navidad.logging.logger
import com.elvelin.inventory.navidad.o7.be.AdAdapterFactoryImpls
import com.elvelin.inventory.navidad.o7.config.AdAdapterType
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig

import javax.inject.Inject

/**
 * External factory for creating ad adapters.
 * This implementation directly instantiates the Adapters, instead of relying on AdProviders to create them.
 */
internal class ExternalAdAdapterFactory @Inject constructor(
    private val appServices: AppServices
) : BaseAdAdapterFactory() {
    /**
     * The adapter class is chosen by the ad unit type, even when the factory lookup was chosen by
     * the adapter type. For example, REWARDED_INTERSTITIAL with a REWARDED unit gets a proxy from
     * the rewarded factories and is wrapped in ExternalRewardedAdapter.
     */
    override fun createAdapter(creationContext: AdapterCreationContext): AdAdapter? {
        val adType = creationContext.common.adUnit.type
        val adAdapterType = creationContext.common.adAdapterType
        // A null pair from either lookup ends creation here, and each lookup has already logged
        // the error.
        val factoryAndProxy = when (adAdapterType) {
            AdAdapterType.REWARDED_INTERSTITIAL -> createRwInterstitialProxyFactory(creationContext)
            else -> createProxyFactory(adType, creationContext)
        } ?: return null
        val (factory, proxy) = factoryAndProxy
        // The static-integration flag belongs to the factory, not the proxy, which is why the pair
        // keeps both.
        val staticIntegration = factory.isStaticIntegration
        // Each created adapter gets its own dispatcher instance.
        val baseDispatcher = BaseAdAdapterCallbackDispatcher(appServices)
        // Each branch casts with as, so the proxy must implement the interface for that ad type,
        // or a ClassCastException is thrown. The banner branch also needs the creation context to
        // be the Banner subtype.
        return when (adType) {
            AdTypes.INTERSTITIAL ->
                ExternalInterstitialAdapter(
                    creationContext,
                    appServices,
                    baseDispatcher,
                    staticIntegration,
                    proxy as FullpageAdProviderProxy
                )
            AdTypes.BANNER ->
                ExternalBannerAdapter(
                    creationContext as AdapterCreationContext.Banner,
                    appServices,
                    baseDispatcher,
                    staticIntegration,
                    proxy as BannerAdProviderProxy
                )
            // Builds the plain rewarded adapter; the bidding rewarded adapter is not produced by
            // this factory.
            AdTypes.REWARDED ->
                ExternalRewardedAdapter(
                    creationContext,
                    appServices,
                    baseDispatcher,
                    staticIntegration,
                    proxy as FullpageAdProviderProxy
                )
            AdTypes.NATIVE ->
                ExternalNativeAdapter(
                    creationContext,
                    appServices,
                    baseDispatcher,
                    staticIntegration,
                    proxy as NativeAdProviderProxy
                )
            AdTypes.MREC ->
                ExternalMrecAdapter(
                    creationContext,
                    appServices,
                    baseDispatcher,
                    staticIntegration,
                    proxy as MrecAdProviderProxy
                )
            AdTypes.SPLASH ->
                ExternalSplashAdapter(
                    creationContext,
                    appServices,
                    baseDispatcher,
                    staticIntegration,
                    proxy as SplashAdProviderProxy
                )
            else -> null
        }
    }

    /**
     * Searches the rewarded factories for one whose implementation id equals the
     * rewarded-interstitial system name and whose SDK id matches the context, and takes the first
     * match.
     */
    private fun createRwInterstitialProxyFactory(
        creationContext: AdapterCreationContext
    ): Pair<AdProviderProxyFactory, AdProviderProxy>? {
        // The return inside let leaves the function with the pair, so the elvis logging runs only
        // when find yields null. Reaching the final return therefore means no factory matched.
        appServices.adProviderService
            .retrieveExternalSdkFactories(AdTypes.REWARDED)
            .find { adapterFactory ->
                adapterFactory.implementationId == AdAdapterType.REWARDED_INTERSTITIAL.systemName &&
                    adapterFactory.sdkId == creationContext.common.sdkId
            }?.let { factory ->
                return Pair(
                    factory,
                    factory.create(
                        creationContext.common.placements,
                        creationContext.common.payload,
                        creationContext.common.isIba,
                        creationContext.rtb.serverUrl
                    )
                )
            } ?: logger().error(
            "Proxy could not be created. " +
                "retrieveExternalSdkFactories or proxy is null for AdType ${AdTypes.REWARDED}"
        )
        return null
    }

    private fun createProxyFactory(
        adType: AdTypes,
        creationContext: AdapterCreationContext
    ): Pair<AdProviderProxyFactory, AdProviderProxy>? {
        // Looks up the factory by SDK id, ad type and factory implementation id; the result is
        // nullable.
        val factory = appServices.adProviderService.retrieveExternalSdkFactories(
            creationContext.common.sdkId,
            adType,
            creationContext.common.factoryImplId
        )
        // Same pattern as the rewarded-interstitial lookup: the inner return exits with the pair,
        // and the error is logged only when the factory is null.
        factory?.let {
            return Pair(
                it,
                factory.create(
                    creationContext.common.placements,
                    creationContext.common.payload,
                    creationContext.common.isIba,
                    creationContext.rtb.serverUrl
                )
            )
        } ?: logger().error(
            "Proxy could not be created. retrieveExternalSdkFactories or proxy is null for AdType $adType"
        )
        return null
    }

    /**
     * Initialization is delegated unchanged, and its Boolean result is passed straight back.
     */
    override suspend fun initializeSdk(
        context: Context,
        adapterConfig: NavidAdConfig.AdAdapterConfig,
        adType: AdTypes
    ): Boolean = ExternalAdapterCommons.initializeSdkFromConfig(appServices, context, adapterConfig, adType)

    /**
     * With an empty implementation set, isMatchingFactory returning false and a null network id,
     * this factory does not match any network id through these members; adapters come only from
     * createAdapter.
     */
    override val factoryImplementations: Set<AdAdapterFactoryImpls> = emptySet()

    override fun isMatchingFactory(adNetworkId: String, implementation: AdAdapterFactoryImpls): Boolean = false

    override val adNetworkId: String? = null
}
