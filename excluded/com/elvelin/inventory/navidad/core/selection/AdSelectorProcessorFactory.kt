/*
 * Turns a list of ad adapters into one selector processor per adapter for a single ad unit, using
 * the adapter configs carried by either a selector config or a block item config. Each adapter is
 * matched to its config by provider id. The config's factory implementation is reduced to a
 * processor type, and the unit's ad type then picks a per-format builder that constructs the
 * concrete processor. Builders take the storage controllers each processor needs from the injected
 * registry, keyed by the same ad unit. Adapters with no matching config, and type/format pairs a
 * builder maps to null, are left out, and an empty outcome is returned as null rather than an
 * empty list.
 */
package com.elvelin.inventory.navidad.core.selection

import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.core.registry.AdStorageControllerRegistry
import com.elvelin.inventory.navidad.core.selection.processors.AdSelectorProcessor
import com.elvelin.inventory.navidad.core.selection.processors.DefaultAdSelectorProcessor
import com.elvelin.inventory.navidad.core.selection.processors.HbLoaderAdSelectorProcessor
import com.elvelin.inventory.navidad.core.selection.processors.HbPreLoaderAdSelectorProcessor
import com.elvelin.inventory.navidad.core.selection.processors.HbRendererAdSelectorProcessor
import com.elvelin.inventory.navidad.core.selection.processors.TailMediationSelectorProcessor
import com.elvelin.inventory.navidad.o7.be.AdAdapterFactoryImpls
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import javax.inject.Inject

/**
 * Holds no state besides the registry, so one instance can build processors for any number of ad
 * units. Each processor receives controllers looked up from that registry by ad unit, so whether
 * processors of the same unit share a controller is decided by the registry.
 */
class AdSelectorProcessorFactory @Inject constructor(
    private val adStorageControllerRegistry: AdStorageControllerRegistry
) {
    /**
     * Builds processors for the adapters of a selector config, keeping adapter order. Example:
     * adapters with provider ids p1 and p2, a config only for p1 whose factory implementation
     * resolves to HB_LOADER, and a NATIVE unit give a one-element list holding an
     * HbLoaderAdSelectorProcessor for p1. p2 is dropped because it has no config.
     */
    fun createInstances(
        config  : NavidAdConfig.AdSelectorConfig,
        adUnit  : AdUnits,
        adAdapters : List<AdAdapter>,
        taskExecutorService: TaskExecutorService
    ) : List<AdSelectorProcessor>? {
        // An empty adapter list short-circuits to null, the same result as when every adapter is
        // filtered out below, so callers need to handle only null.
        if (adAdapters.isEmpty()) return null

        // Indexes configs by provider id for constant-time lookup. If two configs share an id,
        // associateBy keeps the last one, so earlier duplicates are ignored.
        val adAdapterConfigs = config.adAdapterConfigs.associateBy { it.adProviderId }
        // mapNotNull drops two cases: adapters whose provider id has no config, and adapters whose
        // builder returned null for the resolved type.
        return adAdapters
            .mapNotNull { adAdapter ->
                adAdapterConfigs[adAdapter.adProviderId]?.let { adAdapterConfig ->
                    val type = resolveAdSelectorProcessorType(adAdapterConfig)
                    // The processor is built for this adapter alone, so each surviving adapter
                    // yields exactly one processor in the output.
                    createInstance(type, adUnit, adAdapter, taskExecutorService)
                }
            }
            .takeIf { it.isNotEmpty() }
    }

    /**
     * Same algorithm as the selector-config overload, applied to a block item config's adapter
     * configs. Only the source of adAdapterConfigs differs, so a change to the matching or
     * filtering rules has to be made in both overloads to keep them consistent.
     */
    fun createInstances(
        config  : NavidAdConfig.BlockItemConfig,
        adUnit  : AdUnits,
        adAdapters : List<AdAdapter>,
        taskExecutorService: TaskExecutorService
    ) : List<AdSelectorProcessor>? {
        if (adAdapters.isEmpty()) return null

        // Last config wins on a duplicate provider id, as in the other overload.
        val adAdapterConfigs = config.adAdapterConfigs.associateBy { it.adProviderId }
        return adAdapters
            .mapNotNull { adAdapter ->
                adAdapterConfigs[adAdapter.adProviderId]?.let { adAdapterConfig ->
                    val type = resolveAdSelectorProcessorType(adAdapterConfig)
                    // A null from the builder, for example HB_PRE_LOADER on a SPLASH unit, removes
                    // this adapter. If it was the only adapter, the whole call returns null.
                    createInstance(type, adUnit, adAdapter, taskExecutorService)
                }
            }
            .takeIf { it.isNotEmpty() }
    }

    /**
     * Collapses the wider set of factory implementations into the five processor kinds that the
     * builders below know how to construct.
     */
    private fun resolveAdSelectorProcessorType(
        adAdapterConfig: NavidAdConfig.AdAdapterConfig
    ) : AdSelectorProcessor.Types {
        // The when is used as an expression with no else branch, so the compiler requires every
        // value of the converted type to be listed. Adding a factory implementation fails to
        // compile until it is mapped here.
        return when (AdAdapterFactoryImpls.convertFromBeToType(adAdapterConfig.factoryImplementation)) {
            // These implementations need no header-bidding coordination from the selector side, so
            // all of them get the plain COMMON processor that only uses the unit's main storage
            // controller.
            AdAdapterFactoryImpls.DEFAULT       ,
            AdAdapterFactoryImpls.MEDIATION     ,
            AdAdapterFactoryImpls.OFFLINE       ,
            AdAdapterFactoryImpls.HB            ,
            AdAdapterFactoryImpls.S2S           ,
            AdAdapterFactoryImpls.DSP           -> AdSelectorProcessor.Types.COMMON
            // Each header-bidding role and tail mediation maps one-to-one to its own processor
            // kind. The builders below then decide which extra RTB or pre-RTB storage controllers
            // that kind receives.
            AdAdapterFactoryImpls.HB_LOADER     -> AdSelectorProcessor.Types.HB_LOADER
            AdAdapterFactoryImpls.HB_RENDERER   -> AdSelectorProcessor.Types.HB_RENDERER
            AdAdapterFactoryImpls.HB_PRE_LOADER -> AdSelectorProcessor.Types.HB_PRE_LOADER
            AdAdapterFactoryImpls.TM            -> AdSelectorProcessor.Types.TAIL_MEDIATION
            // EXPRESS_SPLASH and NIMBUS sit on their own lines but resolve to COMMON exactly like
            // the group above, so they build a DefaultAdSelectorProcessor.
            AdAdapterFactoryImpls.EXPRESS_SPLASH-> AdSelectorProcessor.Types.COMMON
            AdAdapterFactoryImpls.NIMBUS        -> AdSelectorProcessor.Types.COMMON
        }
    }

    /**
     * Routes to a per-format builder by the unit's ad type. The same processor type can therefore
     * get different constructor arguments, or no processor at all, depending on the format.
     */
    private fun createInstance(
        type                : AdSelectorProcessor.Types,
        adUnit              : AdUnits,
        adAdapter           : AdAdapter,
        taskExecutorService : TaskExecutorService
    ) : AdSelectorProcessor? {
        // Exhaustive over AdTypes without an else, so a new ad type will not compile until a
        // builder is chosen for it here.
        return when(adUnit.type) {
            AdTypes.BANNER          -> createDefaultBannerProcessor         (type, adUnit, adAdapter, taskExecutorService)
            AdTypes.INTERSTITIAL    -> createDefaultInterstitialProcessor   (type, adUnit, adAdapter, taskExecutorService)
            AdTypes.REWARDED        -> createDefaultRewardedProcessor       (type, adUnit, adAdapter, taskExecutorService)
            AdTypes.NATIVE          -> createDefaultNativeProcessor         (type, adUnit, adAdapter, taskExecutorService)
            AdTypes.SPLASH          -> createDefaultSplashProcessor         (type, adUnit, adAdapter, taskExecutorService)
            AdTypes.HOT_SPLASH      -> createHotSplashProcessor             (type, adUnit, adAdapter, taskExecutorService)
            // MREC units use the TTFV MREC builder, which has the same table as the native and
            // splash builders: HB_PRE_LOADER yields null and HB_LOADER gets no pre-RTB controller.
            AdTypes.MREC            -> createTTFVMrecProcessor              (type, adUnit, adAdapter, taskExecutorService)
            AdTypes.GAME_WALL_GRID  -> createDefaultGameWallGridProcessor   (type, adUnit, adAdapter, taskExecutorService)
        }
    }

    /**
     * The return type is non-null, and every processor type builds something here. Banner is one
     * of the three formats that support the pre-loader.
     */
    private fun createDefaultBannerProcessor(
        type                : AdSelectorProcessor.Types,
        adUnit              : AdUnits,
        adAdapter           : AdAdapter,
        taskExecutorService : TaskExecutorService
    ) : AdSelectorProcessor {
        return when(type) {
            // COMMON gets only the unit's main storage controller from the registry.
            AdSelectorProcessor.Types.COMMON         -> DefaultAdSelectorProcessor      (adAdapter, adUnit,  adStorageControllerRegistry.getInstance(adUnit), taskExecutorService)
            // The loader is the one processor type that receives all three controllers: main, RTB
            // and pre-RTB. Formats without pre-loader support pass null in the pre-RTB position
            // instead.
            AdSelectorProcessor.Types.HB_LOADER      -> HbLoaderAdSelectorProcessor     (adAdapter, adUnit,  adStorageControllerRegistry.getInstance(adUnit), adStorageControllerRegistry.getRtbInstance(adUnit), adStorageControllerRegistry.getPreRtbInstance(adUnit), taskExecutorService)
            // The pre-loader works with the main and pre-RTB controllers and, unlike the loader,
            // is not given the RTB controller.
            AdSelectorProcessor.Types.HB_PRE_LOADER  -> HbPreLoaderAdSelectorProcessor (adAdapter, adUnit, adStorageControllerRegistry.getInstance(adUnit), adStorageControllerRegistry.getPreRtbInstance(adUnit), taskExecutorService)
            // The renderer and the tail mediation processor below both take the main and RTB
            // controllers, with no pre-RTB controller.
            AdSelectorProcessor.Types.HB_RENDERER    -> HbRendererAdSelectorProcessor   (adAdapter, adUnit,  adStorageControllerRegistry.getInstance(adUnit), adStorageControllerRegistry.getRtbInstance(adUnit), taskExecutorService)
            AdSelectorProcessor.Types.TAIL_MEDIATION -> TailMediationSelectorProcessor  (adAdapter, adUnit,  adStorageControllerRegistry.getInstance(adUnit), adStorageControllerRegistry.getRtbInstance(adUnit), taskExecutorService)
        }
    }

    /**
     * Same table as the banner builder: non-null for every type, and the loader gets the pre-RTB
     * controller.
     */
    private fun createDefaultInterstitialProcessor(
        type                : AdSelectorProcessor.Types,
        adUnit              : AdUnits,
        adAdapter           : AdAdapter,
        taskExecutorService : TaskExecutorService
    ) : AdSelectorProcessor {
        return when(type) {
            AdSelectorProcessor.Types.COMMON         -> DefaultAdSelectorProcessor      (adAdapter, adUnit,  adStorageControllerRegistry.getInstance(adUnit), taskExecutorService)
            AdSelectorProcessor.Types.HB_LOADER      -> HbLoaderAdSelectorProcessor     (adAdapter, adUnit,  adStorageControllerRegistry.getInstance(adUnit), adStorageControllerRegistry.getRtbInstance(adUnit),adStorageControllerRegistry.getPreRtbInstance(adUnit), taskExecutorService)
            AdSelectorProcessor.Types.HB_PRE_LOADER  -> HbPreLoaderAdSelectorProcessor (adAdapter, adUnit, adStorageControllerRegistry.getInstance(adUnit), adStorageControllerRegistry.getPreRtbInstance(adUnit), taskExecutorService)
            AdSelectorProcessor.Types.HB_RENDERER    -> HbRendererAdSelectorProcessor   (adAdapter, adUnit,  adStorageControllerRegistry.getInstance(adUnit), adStorageControllerRegistry.getRtbInstance(adUnit), taskExecutorService)
            AdSelectorProcessor.Types.TAIL_MEDIATION -> TailMediationSelectorProcessor  (adAdapter, adUnit,  adStorageControllerRegistry.getInstance(adUnit), adStorageControllerRegistry.getRtbInstance(adUnit), taskExecutorService)
        }
    }

    /**
     * Nullable because the pre-loader type is not supported for game wall grids.
     */
    private fun createDefaultGameWallGridProcessor(
        type                : AdSelectorProcessor.Types,
        adUnit              : AdUnits,
        adAdapter           : AdAdapter,
        taskExecutorService : TaskExecutorService
    ) : AdSelectorProcessor? {
        return when(type) {
            AdSelectorProcessor.Types.COMMON         -> DefaultAdSelectorProcessor      (adAdapter, adUnit,  adStorageControllerRegistry.getInstance(adUnit), taskExecutorService)
            // The loader is built without a pre-RTB controller, passing null where banner,
            // interstitial and rewarded pass getPreRtbInstance(adUnit).
            AdSelectorProcessor.Types.HB_LOADER      -> HbLoaderAdSelectorProcessor     (adAdapter, adUnit,  adStorageControllerRegistry.getInstance(adUnit), adStorageControllerRegistry.getRtbInstance(adUnit),null, taskExecutorService)
            // No processor for a pre-loader on this format. createInstances then drops the adapter
            // instead of failing.
            AdSelectorProcessor.Types.HB_PRE_LOADER  -> null
            AdSelectorProcessor.Types.HB_RENDERER    -> HbRendererAdSelectorProcessor   (adAdapter, adUnit,  adStorageControllerRegistry.getInstance(adUnit), adStorageControllerRegistry.getRtbInstance(adUnit), taskExecutorService)
            AdSelectorProcessor.Types.TAIL_MEDIATION -> TailMediationSelectorProcessor  (adAdapter, adUnit,  adStorageControllerRegistry.getInstance(adUnit), adStorageControllerRegistry.getRtbInstance(adUnit), taskExecutorService)
        }
    }
    /**
     * Rewarded is the third format with full pre-loader support, so this builder, like banner and
     * interstitial, never returns null.
     */
    private fun createDefaultRewardedProcessor(
        type                : AdSelectorProcessor.Types,
        adUnit              : AdUnits,
        adAdapter           : AdAdapter,
        taskExecutorService : TaskExecutorService
    ) : AdSelectorProcessor {
        return when(type) {
            AdSelectorProcessor.Types.COMMON         -> DefaultAdSelectorProcessor      (adAdapter, adUnit,  adStorageControllerRegistry.getInstance(adUnit), taskExecutorService)
            // Passes the pre-RTB controller so the loader can work alongside an HB_PRE_LOADER
            // adapter configured on the same unit.
            AdSelectorProcessor.Types.HB_LOADER      -> HbLoaderAdSelectorProcessor     (adAdapter, adUnit,  adStorageControllerRegistry.getInstance(adUnit), adStorageControllerRegistry.getRtbInstance(adUnit),adStorageControllerRegistry.getPreRtbInstance(adUnit), taskExecutorService)
            AdSelectorProcessor.Types.HB_PRE_LOADER  -> HbPreLoaderAdSelectorProcessor (adAdapter, adUnit, adStorageControllerRegistry.getInstance(adUnit), adStorageControllerRegistry.getPreRtbInstance(adUnit), taskExecutorService)
            AdSelectorProcessor.Types.HB_RENDERER    -> HbRendererAdSelectorProcessor   (adAdapter, adUnit,  adStorageControllerRegistry.getInstance(adUnit), adStorageControllerRegistry.getRtbInstance(adUnit), taskExecutorService)
            AdSelectorProcessor.Types.TAIL_MEDIATION -> TailMediationSelectorProcessor  (adAdapter, adUnit,  adStorageControllerRegistry.getInstance(adUnit), adStorageControllerRegistry.getRtbInstance(adUnit), taskExecutorService)
        }
    }

    /**
     * Native units follow the restricted table: pre-loader unsupported, and loader built without a
     * pre-RTB controller.
     */
    private fun createDefaultNativeProcessor(
        type                : AdSelectorProcessor.Types,
        adUnit              : AdUnits,
        adAdapter           : AdAdapter,
        taskExecutorService : TaskExecutorService
    ) : AdSelectorProcessor? {
        return when(type) {
            AdSelectorProcessor.Types.COMMON         -> DefaultAdSelectorProcessor      (adAdapter, adUnit,  adStorageControllerRegistry.getInstance(adUnit), taskExecutorService)
            // The null argument stands in for the pre-RTB controller, so the native loader is
            // constructed with only the main and RTB controllers.
            AdSelectorProcessor.Types.HB_LOADER      -> HbLoaderAdSelectorProcessor     (adAdapter, adUnit,  adStorageControllerRegistry.getInstance(adUnit), adStorageControllerRegistry.getRtbInstance(adUnit),null, taskExecutorService)
            // Returns null and causes the adapter to be skipped.
            AdSelectorProcessor.Types.HB_PRE_LOADER  -> null
            AdSelectorProcessor.Types.HB_RENDERER    -> HbRendererAdSelectorProcessor   (adAdapter, adUnit,  adStorageControllerRegistry.getInstance(adUnit), adStorageControllerRegistry.getRtbInstance(adUnit), taskExecutorService)
            AdSelectorProcessor.Types.TAIL_MEDIATION -> TailMediationSelectorProcessor  (adAdapter, adUnit,  adStorageControllerRegistry.getInstance(adUnit), adStorageControllerRegistry.getRtbInstance(adUnit), taskExecutorService)
        }
    }
    /**
     * Splash units use the same restricted table as native. Any adapter whose config resolves to
     * HB_PRE_LOADER contributes no processor.
     */
    private fun createDefaultSplashProcessor(
        type                : AdSelectorProcessor.Types,
        adUnit              : AdUnits,
        adAdapter           : AdAdapter,
        taskExecutorService : TaskExecutorService
    ) : AdSelectorProcessor? {
        return when(type) {
            AdSelectorProcessor.Types.COMMON         -> DefaultAdSelectorProcessor      (adAdapter, adUnit,  adStorageControllerRegistry.getInstance(adUnit), taskExecutorService)
            // Loader built without a pre-RTB controller, as for the other restricted formats.
            AdSelectorProcessor.Types.HB_LOADER      -> HbLoaderAdSelectorProcessor     (adAdapter, adUnit,  adStorageControllerRegistry.getInstance(adUnit), adStorageControllerRegistry.getRtbInstance(adUnit),null, taskExecutorService)
            AdSelectorProcessor.Types.HB_PRE_LOADER  -> null
            AdSelectorProcessor.Types.HB_RENDERER    -> HbRendererAdSelectorProcessor   (adAdapter, adUnit,  adStorageControllerRegistry.getInstance(adUnit), adStorageControllerRegistry.getRtbInstance(adUnit), taskExecutorService)
            AdSelectorProcessor.Types.TAIL_MEDIATION -> TailMediationSelectorProcessor  (adAdapter, adUnit,  adStorageControllerRegistry.getInstance(adUnit), adStorageControllerRegistry.getRtbInstance(adUnit), taskExecutorService)
        }
    }
    /**
     * Hot splash has its own builder, but its table is the same as the cold splash one.
     */
    private fun createHotSplashProcessor(
        type                : AdSelectorProcessor.Types,
        adUnit              : AdUnits,
        adAdapter           : AdAdapter,
        taskExecutorService : TaskExecutorService
    ) : AdSelectorProcessor? {
        return when(type) {
            AdSelectorProcessor.Types.COMMON         -> DefaultAdSelectorProcessor      (adAdapter, adUnit,  adStorageControllerRegistry.getInstance(adUnit), taskExecutorService)
            AdSelectorProcessor.Types.HB_LOADER      -> HbLoaderAdSelectorProcessor     (adAdapter, adUnit,  adStorageControllerRegistry.getInstance(adUnit), adStorageControllerRegistry.getRtbInstance(adUnit),null, taskExecutorService)
            // The pre-loader is unsupported for hot splash, so the adapter is filtered out by the
            // caller.
            AdSelectorProcessor.Types.HB_PRE_LOADER  -> null
            AdSelectorProcessor.Types.HB_RENDERER    -> HbRendererAdSelectorProcessor   (adAdapter, adUnit,  adStorageControllerRegistry.getInstance(adUnit), adStorageControllerRegistry.getRtbInstance(adUnit), taskExecutorService)
            AdSelectorProcessor.Types.TAIL_MEDIATION -> TailMediationSelectorProcessor  (adAdapter, adUnit,  adStorageControllerRegistry.getInstance(adUnit), adStorageControllerRegistry.getRtbInstance(adUnit), taskExecutorService)
        }
    }

    /**
     * Builds with the restricted table: COMMON, loader without pre-RTB, renderer and tail
     * mediation, and null for the pre-loader. createInstance does not route any ad type to this
     * builder.
     */
    private fun createTTFVBannerProcessor(
        type                : AdSelectorProcessor.Types,
        adUnit              : AdUnits,
        adAdapter           : AdAdapter,
        taskExecutorService : TaskExecutorService
    ) : AdSelectorProcessor? {
        return when(type) {
            AdSelectorProcessor.Types.COMMON         -> DefaultAdSelectorProcessor      (adAdapter, adUnit,  adStorageControllerRegistry.getInstance(adUnit), taskExecutorService)
            AdSelectorProcessor.Types.HB_LOADER      -> HbLoaderAdSelectorProcessor     (adAdapter, adUnit,  adStorageControllerRegistry.getInstance(adUnit), adStorageControllerRegistry.getRtbInstance(adUnit),null, taskExecutorService)
            // A null result here has the same effect as in the other restricted builders: the
            // adapter yields no processor.
            AdSelectorProcessor.Types.HB_PRE_LOADER  -> null
            AdSelectorProcessor.Types.HB_RENDERER    -> HbRendererAdSelectorProcessor   (adAdapter, adUnit,  adStorageControllerRegistry.getInstance(adUnit), adStorageControllerRegistry.getRtbInstance(adUnit), taskExecutorService)
            AdSelectorProcessor.Types.TAIL_MEDIATION -> TailMediationSelectorProcessor  (adAdapter, adUnit,  adStorageControllerRegistry.getInstance(adUnit), adStorageControllerRegistry.getRtbInstance(adUnit), taskExecutorService)
        }
    }

    /**
     * Same restricted table as the TTFV banner builder, returning null for HB_PRE_LOADER. No ad
     * type in createInstance selects it.
     */
    private fun createTTFVInlineBannerProcessor(
        type                : AdSelectorProcessor.Types,
        adUnit              : AdUnits,
        adAdapter           : AdAdapter,
        taskExecutorService : TaskExecutorService
    ) : AdSelectorProcessor? {
        return when(type) {
            AdSelectorProcessor.Types.COMMON         -> DefaultAdSelectorProcessor      (adAdapter, adUnit,  adStorageControllerRegistry.getInstance(adUnit), taskExecutorService)
            // The loader gets the main and RTB controllers, with null for the pre-RTB controller.
            AdSelectorProcessor.Types.HB_LOADER      -> HbLoaderAdSelectorProcessor     (adAdapter, adUnit,  adStorageControllerRegistry.getInstance(adUnit), adStorageControllerRegistry.getRtbInstance(adUnit),null, taskExecutorService)
            AdSelectorProcessor.Types.HB_PRE_LOADER  -> null
            AdSelectorProcessor.Types.HB_RENDERER    -> HbRendererAdSelectorProcessor   (adAdapter, adUnit,  adStorageControllerRegistry.getInstance(adUnit), adStorageControllerRegistry.getRtbInstance(adUnit), taskExecutorService)
            AdSelectorProcessor.Types.TAIL_MEDIATION -> TailMediationSelectorProcessor  (adAdapter, adUnit,  adStorageControllerRegistry.getInstance(adUnit), adStorageControllerRegistry.getRtbInstance(adUnit), taskExecutorService)
        }
    }

    /**
     * Builder used for MREC units. Its five branches match the native and splash builders exactly.
     */
    private fun createTTFVMrecProcessor(
        type                : AdSelectorProcessor.Types,
        adUnit              : AdUnits,
        adAdapter           : AdAdapter,
        taskExecutorService : TaskExecutorService
    ) : AdSelectorProcessor? {
        return when(type) {
            AdSelectorProcessor.Types.COMMON         -> DefaultAdSelectorProcessor      (adAdapter, adUnit,  adStorageControllerRegistry.getInstance(adUnit), taskExecutorService)
            AdSelectorProcessor.Types.HB_LOADER      -> HbLoaderAdSelectorProcessor     (adAdapter, adUnit,  adStorageControllerRegistry.getInstance(adUnit), adStorageControllerRegistry.getRtbInstance(adUnit),null, taskExecutorService)
            // Returns null for a pre-loader on MREC, so such an adapter is skipped.
            AdSelectorProcessor.Types.HB_PRE_LOADER  -> null
            AdSelectorProcessor.Types.HB_RENDERER    -> HbRendererAdSelectorProcessor   (adAdapter, adUnit,  adStorageControllerRegistry.getInstance(adUnit), adStorageControllerRegistry.getRtbInstance(adUnit), taskExecutorService)
            // Tail mediation gets the main and RTB controllers, like the renderer on the line
            // above.
            AdSelectorProcessor.Types.TAIL_MEDIATION -> TailMediationSelectorProcessor  (adAdapter, adUnit,  adStorageControllerRegistry.getInstance(adUnit), adStorageControllerRegistry.getRtbInstance(adUnit), taskExecutorService)
        }
    }
    /**
     * Same restricted table as the TTFV builders. No ad type in createInstance routes here, so a
     * change to it affects no processors built by this class.
     */
    private fun createAdjBannerProcessor(
        type                : AdSelectorProcessor.Types,
        adUnit              : AdUnits,
        adAdapter           : AdAdapter,
        taskExecutorService : TaskExecutorService
    ) : AdSelectorProcessor? {
        return when(type) {
            AdSelectorProcessor.Types.COMMON         -> DefaultAdSelectorProcessor      (adAdapter, adUnit,  adStorageControllerRegistry.getInstance(adUnit), taskExecutorService)
            AdSelectorProcessor.Types.HB_LOADER      -> HbLoaderAdSelectorProcessor     (adAdapter, adUnit,  adStorageControllerRegistry.getInstance(adUnit), adStorageControllerRegistry.getRtbInstance(adUnit),null, taskExecutorService)
            // Null for the pre-loader, consistent with every builder other than banner,
            // interstitial and rewarded.
            AdSelectorProcessor.Types.HB_PRE_LOADER  -> null
            AdSelectorProcessor.Types.HB_RENDERER    -> HbRendererAdSelectorProcessor   (adAdapter, adUnit,  adStorageControllerRegistry.getInstance(adUnit), adStorageControllerRegistry.getRtbInstance(adUnit), taskExecutorService)
            AdSelectorProcessor.Types.TAIL_MEDIATION -> TailMediationSelectorProcessor  (adAdapter, adUnit,  adStorageControllerRegistry.getInstance(adUnit), adStorageControllerRegistry.getRtbInstance(adUnit), taskExecutorService)
        }
    }
}
