/*
 * Turns one ad unit's yield-optimizer config into the runtime pieces a cacher needs: ad calls,
 * cacher tuning, a price-discovery engine, filtered adapter factories, a cache retriever and a
 * persisted timeout-grace EMA store. create drives the flow. It keeps only adapter configs that
 * have a factory, checks ADMOB_PRO mediation-group keys, and maps each config to an AdCall. It
 * then gets price discovery through a per-ad-unit cache that survives across calls and is reused
 * while the PriceDiscoveryConfig stays equal. Each engine is built as a strategy-specific inner
 * engine, optionally wrapped in AdMobDynamicPriceDiscovery. evict and evictAll force a rebuild on
 * the next create.
 */
package com.elvelin.inventory.navidad.core.yieldoptimizer

import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.json.Json
import com.elvelin.inventory.navidad.core.pricediscovery.AdCall
import com.elvelin.inventory.navidad.core.pricediscovery.AdCallInputExt
import com.elvelin.inventory.navidad.core.pricediscovery.AdCallType
import com.elvelin.inventory.navidad.core.pricediscovery.AdMobDynamicPriceDiscovery
import com.elvelin.inventory.navidad.core.pricediscovery.AdMobProPriceDiscovery
import com.elvelin.inventory.navidad.core.pricediscovery.GenericDynamicPriceDiscovery
import com.elvelin.inventory.navidad.core.pricediscovery.GenericFixedPriceDiscovery
import com.elvelin.inventory.navidad.core.pricediscovery.MediationGroup
import com.elvelin.inventory.navidad.core.pricediscovery.PriceDiscovery
import com.elvelin.inventory.navidad.core.pricediscovery.PriceDiscoveryStateStore
import com.elvelin.inventory.navidad.core.pricediscovery.hybrid.HybridDynamicPriceDiscovery
import com.elvelin.inventory.navidad.core.pricediscovery.hybrid.HybridFixedPriceDiscovery
import com.elvelin.inventory.navidad.core.pricediscovery.hybrid.HybridUniversalPriceDiscovery
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.CacherConfiguration
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.NoFillConfig
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.PriceDiscoveryUpdateOn
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.TimeoutGraceEma
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.retriever.AdCacheRetriever
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.retriever.QualityFirstRetriever
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.retriever.SimpleRetriever
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.AdCallConfig
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.HybridDynamicConfig
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.PriceDiscoveryConfig
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.PriceDiscoveryStrategy
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.YieldOptimizerConfig
import com.squareup.moshi.Types

import java.lang.reflect.Type
import java.math.BigDecimal
import java.util.concurrent.ConcurrentHashMap

import javax.inject.Inject
import javax.inject.Singleton

import kotlin.time.Duration.Companion.seconds

/**
 * Converts a backend-delivered [YieldOptimizerConfig] into runtime [CacherComponents].
 *
 * Missing required config fields throw [IllegalStateException]. Price-discovery instances are cached
 * per `adUnitId` so a repeat call with an unchanged `PriceDiscoveryConfig` returns the live instance.
 */
@Singleton
internal class CacherConfigurationFactory @Inject constructor(
    private val stateStore: PriceDiscoveryStateStore,
) {
    /**
     * Pairs a config with the instance built from it, so the next call can compare configs by
     * data-class equality to decide whether to reuse the instance.
     */
    private data class CachedDiscovery(val config: PriceDiscoveryConfig, val discovery: PriceDiscovery)

    /**
     * Keyed by adUnitId and shared by create, evict and evictAll; a ConcurrentHashMap, so single
     * get, put and remove calls need no outside lock.
     */
    private val cachedByAdUnit = ConcurrentHashMap<String, CachedDiscovery>()

    /** Drop the cached price discovery for [adUnitId]. A no-op when none is cached. */
    internal fun evict(adUnitId: String) {
        /**
         * Only the cache entry goes; clearState is not called, so whatever the instance persisted
         * stays in the state store.
         */
        cachedByAdUnit.remove(adUnitId)
        logInternal("evict: adUnit=$adUnitId")
    }

    /** Drop the cached price discovery of every ad unit. */
    internal fun evictAll() {
        // As with evict, persisted price-discovery state is left in the state store.
        cachedByAdUnit.clear()
        logInternal("evictAll")
    }

    /**
     * adapterFactories is keyed by ad-call id, and any adapter config whose adCall has no factory
     * is dropped. Missing required fields make checkNotNull or check throw IllegalStateException.
     * A repeat call for the same ad unit with an equal price-discovery config reuses that
     * instance, while every other component is rebuilt on each call.
     */
    internal fun create(
        adUnitId: String,
        config: YieldOptimizerConfig,
        adapterFactories: Map<String, () -> AdAdapter>,
        priorityNetworks: List<String> = emptyList(),
    ): CacherComponents {
        val strategy = config.priceDiscoveryConfig.type
        // With configs for calls A, B and C but factories only for A and C, only A and C go on to
        // validation and AdCall building.
        val supportedAdapters = config.adAdapterConfigs.filter { it.adCall in adapterFactories }

        // The key check runs on supported adapters only and before any AdCall is built, so a call
        // with no factory cannot fail the config.
        if (strategy == PriceDiscoveryStrategy.ADMOB_PRO) {
            requireMediationGroupKeys(supportedAdapters)
        }

        // The strategy is passed down so resolveCallType can force every call to AdMobPro under
        // ADMOB_PRO.
        val adCalls = supportedAdapters.map { it.toAdCall(strategy) }

        // Second-based fields become Durations, so a timeoutGraceSeconds of 2 gives a 2-second
        // grace. An absent EMA alpha falls back to 0.3, and an absent callback timeout stays null.
        val cacherConfiguration =
            CacherConfiguration(
                adCalls = adCalls,
                maxConcurrentAdCalls = config.cacherConfig.maxConcurrentAdCalls,
                timeoutGrace = config.cacherConfig.timeoutGraceSeconds.seconds,
                timeoutGraceSigma = config.cacherConfig.timeoutGraceSigma,
                timeoutGraceEmaFactor = config.cacherConfig.timeoutGraceEmaFactor,
                timeoutGraceEmaAlpha = config.cacherConfig.timeoutGraceEmaAlpha ?: 0.3,
                callbackTimeout = config.cacherConfig.callbackTimeoutSeconds?.seconds,
                adCacheCapacity = config.cacherConfig.adCacheCapacity,
                noFillConfig = NoFillConfig(
                    sleepAfterNoFillsEpsilon = config.cacherConfig.sleepAfterNoFillsEpsilon,
                    epsilon = config.cacherConfig.epsilon,
                    sleepAfterNoFillsGeneric = config.cacherConfig.sleepAfterNoFillsGeneric,
                ),
                minSettingFloorPriceThreshold = config.cacherConfig.minSettingFloorPriceThreshold,
                updateOn = PriceDiscoveryUpdateOn.fromBackendValue(config.cacherConfig.updateOn),
                ecpmUpdateCap = config.cacherConfig.ecpmUpdateCap,
            )

        // Built from all adapter configs, not only the supported ones. Configs without a
        // pricePoint are skipped, and toMap keeps the last price for a repeated id. For example,
        // A=1.5, B=null and C=0.8 give {A=1.5, C=0.8}.
        val initialPrices = config.adAdapterConfigs
            .mapNotNull { adapterConfig ->
                adapterConfig.pricePoint?.let { adapterConfig.adCall to it }
            }
            .toMap()

        // When the cached instance is returned, initialPrices is not used.
        val priceDiscovery = priceDiscoveryFor(adUnitId, config.priceDiscoveryConfig, initialPrices)

        // Keep only the factories that back one of the ad calls
        val filteredFactories = adapterFactories.filterKeys { key -> adCalls.any { it.id == key } }

        // A new EMA store is made on every call, but it reads and writes the same per-ad-unit key,
        // so its value carries over.
        return CacherComponents(
            cacherConfiguration = cacherConfiguration,
            priceDiscovery = priceDiscovery,
            adapterFactories = filteredFactories,
            adCacheRetriever = buildRetriever(priorityNetworks),
            timeoutGraceEmaStore = StoredShowIntervalEma(stateStore, adUnitId),
        )
    }

    /**
     * Return the price-discovery instance for this `adUnitId`. If the config is unchanged the cached
     * instance is returned as-is. A config change rebuilds; when the strategy's price-discovery state
     * family changes too, the persisted state of the old instance is cleared first.
     */
    private fun priceDiscoveryFor(
        adUnitId: String,
        pdConfig: PriceDiscoveryConfig,
        initialPrices: Map<String, BigDecimal>,
    ): PriceDiscovery {
        val existing = cachedByAdUnit[adUnitId]
        // Reuse depends only on the price-discovery config; changes elsewhere in
        // YieldOptimizerConfig keep the instance.
        if (existing != null && existing.config == pdConfig) return existing.discovery
        if (existing != null) logInternal("adUnit=$adUnitId priceDiscovery: config changed, rebuilding")
        // Clearing happens before the new instance is built, so the old family's persisted state
        // is already gone when the new engine's constructor runs. A config change within the same
        // family leaves the state in place.
        if (existing != null && existing.config.type.stateFamily != pdConfig.type.stateFamily) {
            val oldFamily = existing.config.type.stateFamily
            val newFamily = pdConfig.type.stateFamily
            logInternal("adUnit=$adUnitId priceDiscovery: state family changed $oldFamily -> $newFamily, clearing state")
            existing.discovery.clearState()
        }
        val built = buildPriceDiscovery(adUnitId, pdConfig, initialPrices)
        // The cache is overwritten only after a build succeeds. If building throws, the previous
        // entry stays in the map.
        cachedByAdUnit[adUnitId] = CachedDiscovery(pdConfig, built)
        return built
    }

    /**
     * The strategy engine is built first, and wrapWithAdMobIfNeeded may then wrap it in the
     * waterfall-cap layer.
     */
    private fun buildPriceDiscovery(
        adUnitId: String,
        pdConfig: PriceDiscoveryConfig,
        initialPrices: Map<String, BigDecimal>,
    ): PriceDiscovery = wrapWithAdMobIfNeeded(pdConfig, buildInnerPriceDiscovery(adUnitId, pdConfig, initialPrices))

    private fun buildInnerPriceDiscovery(
        adUnitId: String,
        pdConfig: PriceDiscoveryConfig,
        initialPrices: Map<String, BigDecimal>,
    ): PriceDiscovery =
        when (pdConfig.type) {
            // FIXED takes the backend call order and the adapter price points, and it gets no
            // state store from this factory.
            PriceDiscoveryStrategy.FIXED ->
                GenericFixedPriceDiscovery(
                    adCallOrder = pdConfig.adCallOrder,
                    initialPrices = initialPrices,
                )
            // searchPoints and defaultPrice are required; an absent penaltyBoxForced is treated as
            // false.
            PriceDiscoveryStrategy.DYNAMIC_SEARCH_POINTS -> {
                val searchPoints =
                    checkNotNull(pdConfig.searchPoints) { "DYNAMIC_SEARCH_POINTS strategy requires searchPoints" }
                val defaultPrice =
                    checkNotNull(pdConfig.defaultPrice) { "DYNAMIC_SEARCH_POINTS strategy requires defaultPrice" }
                GenericDynamicPriceDiscovery(searchPoints, defaultPrice, adUnitId, stateStore, pdConfig.penaltyBoxForced ?: false)
            }
            // The config key is used only to name the missing field in error messages from
            // buildHybridDynamic.
            PriceDiscoveryStrategy.DYNAMIC_HYBRID -> {
                val hybridConfig =
                    checkNotNull(pdConfig.hybridDynamicConfig) { "DYNAMIC_HYBRID strategy requires hDC config" }
                buildHybridDynamic(adUnitId, hybridConfig, HYBRID_DYNAMIC_CONFIG_KEY)
            }
            // The fixed hybrid engine wraps its own hybrid dynamic engine. An absent snapPercent
            // becomes 0.0.
            PriceDiscoveryStrategy.FIXED_HYBRID -> {
                val fixedHybridConfig =
                    checkNotNull(pdConfig.fixedHybridConfig) { "FIXED_HYBRID strategy requires fHC config" }
                HybridFixedPriceDiscovery(
                    hybridDynamic = buildHybridDynamic(adUnitId, fixedHybridConfig.toHybridDynamicConfig(), FIXED_HYBRID_CONFIG_KEY),
                    snapPercent = fixedHybridConfig.snapPercent?.toDouble() ?: 0.0,
                    initialPrices = initialPrices,
                )
            }
            // For example, snapPercent 5 with no wide value gives 5.0 for both the tight and the
            // wide snap. An absent fixedSearchDepthOnNoFill becomes 0.
            PriceDiscoveryStrategy.UNIVERSAL_HYBRID -> {
                val universalHybridConfig =
                    checkNotNull(pdConfig.universalHybridConfig) { "UNIVERSAL_HYBRID strategy requires uHC config" }
                val snapPercent = universalHybridConfig.snapPercent?.toDouble() ?: 0.0
                HybridUniversalPriceDiscovery(
                    hybridDynamic = buildHybridDynamic(adUnitId, universalHybridConfig.toHybridDynamicConfig(), UNIVERSAL_HYBRID_CONFIG_KEY),
                    snapPercent = snapPercent,
                    // An absent wide snap percent falls back to the tight one.
                    snapPercentWide = universalHybridConfig.snapPercentWide?.toDouble() ?: snapPercent,
                    fixedSearchDepthOnNoFill =
                        universalHybridConfig.fixedSearchDepthOnNoFill ?: 0,
                    initialPrices = initialPrices,
                )
            }
            // A null or empty mediation-group list fails alike, and every group must carry a
            // pricePoint. The inner universal engine starts from the group prices, not from the
            // adapter-derived initialPrices: groups g1=2.0 and g2=0.5 give {g1=2.0, g2=0.5}.
            PriceDiscoveryStrategy.ADMOB_PRO -> {
                val admobProConfig =
                    checkNotNull(pdConfig.adMobProConfig) { "ADMOB_PRO strategy requires aMPC config" }
                val mediationGroups =
                    checkNotNull(admobProConfig.mediationGroups?.takeIf { it.isNotEmpty() }) {
                        "ADMOB_PRO strategy requires aMPC.mGs"
                    }
                val groups =
                    mediationGroups.map { mg ->
                        MediationGroup(
                            id = mg.id,
                            price = checkNotNull(mg.pricePoint) { "mediation group '${mg.id}' requires pP" },
                        )
                    }
                val snapPercent = admobProConfig.snapPercent?.toDouble() ?: 0.0
                val innerHybrid = buildHybridDynamic(adUnitId, admobProConfig.toHybridDynamicConfig(), ADMOB_PRO_CONFIG_KEY)
                AdMobProPriceDiscovery(
                    mediationGroups = groups,
                    innerDiscovery = HybridUniversalPriceDiscovery(
                        hybridDynamic = innerHybrid,
                        snapPercent = snapPercent,
                        // Same fallback to the tight snap percent as UNIVERSAL_HYBRID above.
                        snapPercentWide = admobProConfig.snapPercentWide?.toDouble() ?: snapPercent,
                        fixedSearchDepthOnNoFill =
                            admobProConfig.fixedSearchDepthOnNoFill ?: 0,
                        initialPrices = groups.associate { it.id to it.price },
                    ),
                )
            }
        }

    /**
     * Required fields are checked in argument order, so the first missing one is reported. For
     * example, a missing price under the dynamic hybrid key yields "hybrid price discovery
     * requires hDC.p". fillsToSwitch, targetFillRates and outlierZThreshold are passed as-is, even
     * when null.
     */
    private fun buildHybridDynamic(
        adUnitId: String,
        hybrid: HybridDynamicConfig,
        configKey: String,
    ): HybridDynamicPriceDiscovery =
        HybridDynamicPriceDiscovery(
            coldModeBehavior = HybridDynamicPriceDiscovery.ColdModeBehavior.fromBackendValue(hybrid.coldModeBehavior),
            defaultPrice = checkNotNull(hybrid.price) { "hybrid price discovery requires $configKey.p" }.toDouble(),
            emaAlpha = checkNotNull(hybrid.emaAlpha) { "hybrid price discovery requires $configKey.eA" },
            aggression = checkNotNull(hybrid.adjustment) { "hybrid price discovery requires $configKey.a" },
            explorationFloors = checkNotNull(hybrid.explorationFloors) { "hybrid price discovery requires $configKey.eF" },
            safeFloorPercent = checkNotNull(hybrid.safeFloorPercent) { "hybrid price discovery requires $configKey.sFP" },
            fillsToSwitch = hybrid.fillsToSwitch,
            targetFillRates = hybrid.targetFillRates,
            learningRate = checkNotNull(hybrid.learningRate) { "hybrid price discovery requires $configKey.lR" },
            priorStrength = checkNotNull(hybrid.priorStrength) { "hybrid price discovery requires $configKey.pS" },
            outlierZThreshold = hybrid.outlierZThreshold,
            adUnitId = adUnitId,
            stateStore = stateStore,
        )

    /**
     * With maxWaterfallCalls 3, DYNAMIC_HYBRID is wrapped with a cap of 3 while FIXED is not. With
     * maxWaterfallCalls null, no strategy is wrapped.
     */
    private fun wrapWithAdMobIfNeeded(
        pdConfig: PriceDiscoveryConfig,
        inner: PriceDiscovery,
    ): PriceDiscovery {
        // Wrap only when a waterfall-call cap is configured and the strategy is not excluded.
        val max = pdConfig.maxWaterfallCalls ?: return inner
        if (pdConfig.type in NEVER_ADMOB_WRAPPED) return inner
        return AdMobDynamicPriceDiscovery(inner, max)
    }

    /**
     * An absent load timeout or max age falls back to the AdCall defaults; maxAgeSeconds is turned
     * into a Duration.
     */
    private fun AdCallConfig.toAdCall(strategy: PriceDiscoveryStrategy): AdCall =
        AdCall(
            id = adCall,
            type = resolveCallType(this, strategy),
            timeout = adapterLoadTimeout ?: AdCall.DEFAULT_AD_CALL_TIMEOUT,
            maxAge = maxAgeSeconds?.seconds ?: AdCall.DEFAULT_MAX_AGE,
            inputExt = resolveInputExt(this),
        )

    /**
     * Resolve an ad call's callType from its config and the strategy: under ADMOB_PRO every call is
     * AdMobPro; otherwise a call with a backend price-point is Fixed, carrying that point; a call
     * without one is Dynamic.
     */
    private fun resolveCallType(adCallConfig: AdCallConfig, strategy: PriceDiscoveryStrategy): AdCallType =
        when {
            // This branch comes first, so under ADMOB_PRO a call's pricePoint does not make it
            // Fixed.
            strategy == PriceDiscoveryStrategy.ADMOB_PRO -> AdCallType.AdMobPro
            adCallConfig.pricePoint != null -> AdCallType.Fixed(adCallConfig.pricePoint)
            else -> AdCallType.Dynamic
        }

    /**
     * ADMOB_PRO requires every ad call's `placement` to carry a non-blank [MEDIATION_GROUP_KEY];
     * throws at config-apply time, listing the ad calls that lack it.
     */
    private fun requireMediationGroupKeys(configs: List<AdCallConfig>) {
        // A null value and a blank value both count as missing. For example, calls A (blank key)
        // and B (no key) produce a message listing [A, B].
        val missing =
            configs
                .filter { it.placement[MEDIATION_GROUP_KEY].isNullOrBlank() }
                .map { it.adCall }
        check(missing.isEmpty()) {
            "ADMOB_PRO strategy requires p.$MEDIATION_GROUP_KEY on every ad call, " +
                "missing on $missing"
        }
    }

    private fun resolveInputExt(adCallConfig: AdCallConfig): AdCallInputExt? {
        // The result is null when the key is absent or blank, when the JSON does not parse, or
        // when the list is empty.
        val json = adCallConfig.placement[WF_PRICE_POINTS_KEY]?.takeIf { it.isNotBlank() } ?: return null
        // runCatching turns a parse failure into null, so a malformed value drops the extension
        // instead of failing the whole config.
        val floats = runCatching { Json.parser.fromJson<List<Number>>(WF_PRICE_POINTS_TYPE, json) }.getOrNull()
        if (floats.isNullOrEmpty()) return null
        return AdCallInputExt.AdMob(floats.map { BigDecimal.valueOf(it.toDouble()) })
    }

    /**
     * Pick the [AdCacheRetriever] based on the priority network list:
     * - empty list → [SimpleRetriever].
     * - non-empty  → [QualityFirstRetriever] with the given priority list.
     */
    private fun buildRetriever(priorityNetworks: List<String>): AdCacheRetriever =
        if (priorityNetworks.isEmpty()) {
            // Used when no priority networks are given.
            SimpleRetriever()
        } else {
            // Gets the caller's priority list unchanged.
            QualityFirstRetriever(priorityNetworks)
        }

    private fun logInternal(log: String) {
        // All factory logs share one tag, so cache reuse, rebuild and eviction messages can be
        // filtered together.
        YoLog.d("CacherConfigurationFactory", log)
    }

    /** Persists the timeout-grace EMA per ad unit in the [PriceDiscoveryStateStore]. */
    private class StoredShowIntervalEma(
        private val stateStore: PriceDiscoveryStateStore,
        adUnitId: String,
    ) : TimeoutGraceEma.Store {
        /**
         * The key is derived once per store from the ad unit id.
         */
        private val key = PriceDiscoveryStateStore.showIntervalEmaKey(adUnitId)

        /**
         * A missing or non-numeric stored string reads back as null.
         */
        override fun load(): Double? = stateStore.getString(key)?.toDoubleOrNull()

        override fun save(value: Double) {
            stateStore.putString(key, value.toString())
        }
    }

    /**
     * Constants shared by the builders, the placement lookups and the JSON parse.
     */
    private companion object {
        /** Keys of the nested price-discovery configs, as named in error messages. */
        const val FIXED_HYBRID_CONFIG_KEY = "fHC"
        /**
         * Prefixes the field names in DYNAMIC_HYBRID error messages.
         */
        const val HYBRID_DYNAMIC_CONFIG_KEY = "hDC"
        /**
         * Prefixes the field names in UNIVERSAL_HYBRID error messages.
         */
        const val UNIVERSAL_HYBRID_CONFIG_KEY = "uHC"
        /**
         * Prefixes the field names in ADMOB_PRO error messages.
         */
        const val ADMOB_PRO_CONFIG_KEY = "aMPC"

        /** p.* key carrying the ad call's price points (JSON list of doubles). */
        const val WF_PRICE_POINTS_KEY = "wCPs"

        /** p.* key on ADMOB_PRO ad calls carrying the mediation-group id. */
        const val MEDIATION_GROUP_KEY = "mGK"

        /**
         * Moshi parameterized type for a JSON list of boxed doubles, built once and reused by
         * every resolveInputExt call.
         */
        private val WF_PRICE_POINTS_TYPE: Type =
            Types.newParameterizedType(List::class.java, Double::class.javaObjectType)

        /**
         * Strategies the client never wraps with [AdMobDynamicPriceDiscovery], even when
         * `maxWaterfallCalls` is set.
         */
        private val NEVER_ADMOB_WRAPPED =
            setOf(
                PriceDiscoveryStrategy.FIXED,
                PriceDiscoveryStrategy.FIXED_HYBRID,
                PriceDiscoveryStrategy.ADMOB_PRO,
            )
    }

}
