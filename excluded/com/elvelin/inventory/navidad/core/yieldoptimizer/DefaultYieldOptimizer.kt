/*
 * Runs ad selection through a lazily built ad cacher. The first startSelection call builds the
 * cacher, loader and components under initLock, and later calls with a different config
 * reconfigure that cacher in place. Each selection binds the loader to the activity with a factory
 * for request contexts. It then suspends until the cacher's load callback delivers a result. The
 * notify methods forward show, close and revenue events to whatever cacher is current, and
 * shutdown clears all built state so the next selection builds from scratch.
 */
package com.elvelin.inventory.navidad.core.yieldoptimizer

import android.app.Activity

import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.a11.telemetry.lifecycle.LifecycleTelemetryService
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbContext
import com.elvelin.inventory.navidad.core.adapters.AdAdapterRegistry
import com.elvelin.inventory.navidad.core.adapters.dispatcher.adapterLifecycleEvent
import com.elvelin.inventory.navidad.core.common.AdSelectorResults
import com.elvelin.inventory.navidad.core.common.AppLifecycleProvider
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.core.pricediscovery.AdCallOutputExt
import com.elvelin.inventory.navidad.core.selection.PublisherAdConfig
import com.elvelin.inventory.navidad.core.selection.RequestContext
import com.elvelin.inventory.navidad.core.selection.context.SelectionContext
import com.elvelin.inventory.navidad.core.selection.context.SelectorControllerContext
import com.elvelin.inventory.navidad.core.storage.AdStorageController
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.AdCacher
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.AdLoadCallback
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.AdLoader
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.CachedAdObserver
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.DefaultAdLoader
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.PurgedAdObserver
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.YieldOptimizerConfig
import com.elvelin.inventory.navidad.o7.config.AdUnit
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig

import java.math.BigDecimal
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Production YieldOptimizer — bridges [AdCacher] to the Navidad SDK ad selection flow.
 *
 * Components are built lazily on the first [startSelection] call and rebuilt when the
 * config changes. The injected [AdLoaderFactory] supplies the [AdLoader] used during ad loading.
 */
class DefaultYieldOptimizer internal constructor(
        private val adAdapterRegistry: AdAdapterRegistry,
        private val cacherConfigurationFactory: CacherConfigurationFactory,
        private val adLoaderFactory: AdLoaderFactory,
        private val cacherFactory: CacherFactory,
) : YieldOptimizer {

    /**
     * Called only when a fresh cacher is built, so a config refresh keeps the existing loader
     * instance.
     */
    fun interface AdLoaderFactory {
        fun create(): AdLoader
    }

    /**
     * Called once per fresh build with the new components and loader. The observer it receives is
     * a wrapper that forwards to the field set through setBestLoadedAdObserver.
     */
    fun interface CacherFactory {
        fun create(
                components: CacherComponents,
                adLoader: AdLoader,
                adUnit: AdUnits?,
                adStorageController: AdStorageController,
                bestLoadedAdObserver: BestLoadedAdObserver,
        ): AdCacher
    }

    /**
     * Serializes ensureInitialized against shutdown, so a build can never interleave with the
     * clearing of cacher, loader, components and lastConfig.
     */
    private val initLock = Any()

    /**
     * These fields are volatile because startSelection and the notify methods read them without
     * holding initLock.
     */
    @Volatile
    private var bestLoadedAdObserver: BestLoadedAdObserver? = null

    @Volatile
    private var cacher: AdCacher? = null

    @Volatile
    private var loader: AdLoader? = null

    @Volatile
    private var components: CacherComponents? = null

    /**
     * Compared with equals against each incoming config; only a successful rebuild updates it.
     */
    @Volatile
    private var lastConfig: YieldOptimizerConfig? = null

    /**
     * The cacher's wrapper reads this field on every callback, so an observer set after the cacher
     * exists still receives events, and null silently drops them.
     */
    override fun setBestLoadedAdObserver(observer: BestLoadedAdObserver?) {
        bestLoadedAdObserver = observer
    }

    @Suppress("ReturnCount")
    override suspend fun startSelection(
            activity: Activity,
            adUnit: AdUnit,
            config: YieldOptimizerConfig,
            adUnitConfig: NavidAdConfig.AdUnitConfig,
            publisherAdConfig: PublisherAdConfig,
            adStorageController: AdStorageController,
            appServices: AppServices,
            selectorControllerContext: SelectorControllerContext,
    ): AdSelectorResults {
        // Returns before touching the lock, so a request with no adapter configs leaves existing
        // components and cacher untouched.
        if (config.adAdapterConfigs.isEmpty()) return AdSelectorResults.NO_ADAPTERS
        val components =
                try {
                    // Null means a first build found no adapter factories or no ad calls. A failed
                    // refresh never yields null, because it falls back to the current components.
                    ensureInitialized(
                            adUnit,
                            config,
                            adUnitConfig,
                            publisherAdConfig,
                            adStorageController
                    )
                            ?: return AdSelectorResults.NO_ADAPTERS
                } catch (
                        @Suppress("TooGenericExceptionCaught") e:
                                CancellationException /* Always rethrow coroutine cancellation */,
                ) {
                    // java.util.concurrent.CancellationException extends IllegalStateException, so
                    // this clause must come first or cancellation would be reported as
                    // INVALID_CONFIG.
                    throw e
                } catch (e: IllegalArgumentException) {
                    // Exceptions reach here only from a first build, since ensureInitialized
                    // catches and logs them during a refresh.
                    logInternal("startSelection: invalid YO config - ${e.message}")
                    return AdSelectorResults.INVALID_CONFIG
                } catch (e: IllegalStateException) {
                    logInternal(
                            "startSelection: invalid YO config - ${e::class.simpleName}: ${e.message}"
                    )
                    return AdSelectorResults.INVALID_CONFIG
                }
        // A non-null result from ensureInitialized means cacher and loader were assigned under
        // initLock in the same call, but a shutdown since then clears them: the selection then
        // ends as interrupted.
        val currentCacher = cacher ?: return AdSelectorResults.FINISHED_INTERRUPTED
        val currentLoader = loader ?: return AdSelectorResults.FINISHED_INTERRUPTED
        val selectionContext =
                SelectionContext(
                        parentContext = null,
                        selectorControllerContext = selectorControllerContext,
                        adStorageController = adStorageController,
                        adUnitType = adUnit.adUnit.type,
                        lastUsedAt = 0,
                )
        // Shared by every request context built in this selection, so contexts created by the
        // loader receive indices 0, 1, 2 and so on, in creation order.
        val index = AtomicInteger(0)
        // The loader invokes this once per ad call to build its request context. BigDecimal prices
        // are converted to Double, and a null bidPrice stays null.
        currentLoader.bind(activity) { adCall, bidPrice ->
            val adMob = adCall.outputExt as? AdCallOutputExt.AdMob
            // ceilPrice is set only for AdMob output; any other output type, or none, leaves it
            // null.
            val ceilPrice = adMob?.ceil
            val adMobPro = adCall.outputExt as? AdCallOutputExt.AdMobPro
            if (adMobPro != null) {
                logInternal(
                        "requestContext: AdMobPro adCallID=${adCall.id}, mediationGroup=" +
                                "'${adMobPro.mediationGroupId}'@${adMobPro.mediationGroupPrice}"
                )
            }
            // The context is stamped with the id of the cacher captured at the start of this
            // selection, even if a later reconfigure or shutdown replaces the field.
            com.elvelin.inventory.navidad.core.selection
                    .RequestContext(
                            selectionContext = selectionContext,
                            index = index.getAndIncrement(),
                            adUnit = adUnit.adUnit,
                            rtbContexts = listOf(RtbContext()),
                            reusable = true,
                            bidPrice = bidPrice?.toDouble(),
                            ceilPrice = ceilPrice?.toDouble(),
                            mediationGroupId = adMobPro?.mediationGroupId,
                            mediationGroupPrice = adMobPro?.mediationGroupPrice?.toDouble(),
                    )
                    .apply { cacherId = currentCacher.id }
        }
        @Suppress("TooGenericExceptionCaught")
        return try {
                    // Suspends until the cacher reports through onResult. Cancellation of the
                    // caller ends the wait and is turned into FINISHED_INTERRUPTED rather than
                    // rethrown.
                    suspendCancellableCoroutine<AdSelectorResults> { continuation ->
                        currentCacher.load(
                                selectorControllerContext.customParameters.getFloorPrice(),
                                object : AdLoadCallback {
                                    override fun onResult(result: AdSelectorResults) {
                                        continuation.resume(result)
                                    }
                                }
                        )
                    }
                } catch (_: CancellationException) {
                    AdSelectorResults.FINISHED_INTERRUPTED
                }
    }

    @Suppress("LongMethod")
    private fun ensureInitialized(
            adUnit: AdUnit,
            config: YieldOptimizerConfig,
            adUnitConfig: NavidAdConfig.AdUnitConfig,
            publisherAdConfig: PublisherAdConfig,
            adStorageController: AdStorageController,
    ): CacherComponents? = synchronized(initLock) {
        // With components already built, a rebuild happens only when the incoming config differs
        // from lastConfig; an equal config returns the current components unchanged.
        components?.let { current ->
            if (config != lastConfig) {
                val updated =
                        try {
                            // A null result here, meaning no factories or no ad calls, is handled
                            // like a failed build: the current components are kept.
                            buildComponents(adUnit, config, adUnitConfig, publisherAdConfig)
                        } catch (
                                @Suppress("TooGenericExceptionCaught")
                                e: CancellationException /* Always rethrow coroutine cancellation */,
                        ) {
                            throw e
                        } catch (e: IllegalArgumentException) {
                            // A refreshed config that can't be built must not knock out the
                            // last-known-good components: keep rolling with what we have and
                            // wait for a usable config in a later request.
                            logInternal(
                                    "ensureInitialized: invalid refreshed YO config, " +
                                            "keeping current - ${e.message}"
                            )
                            // Because lastConfig is not updated on failure, every later call
                            // carrying the same bad config tries the build again.
                            null
                        } catch (e: IllegalStateException) {
                            logInternal(
                                    "ensureInitialized: invalid refreshed YO config, " +
                                            "keeping current - ${e::class.simpleName}: ${e.message}"
                            )
                            null
                        }
                if (updated != null) {
                    // Reconfigures the live cacher instead of replacing it. The
                    // adStorageController and adUnit given to this call are not passed on, so the
                    // cacher keeps those from its first build.
                    cacher?.reconfigure(
                            cacherConfiguration = updated.configuration,
                            priceDiscovery = updated.priceDiscovery,
                            adapterFactories = updated.adapterFactories,
                    )
                    logInternal(
                            "ensureInitialized: reconfigured " +
                                    "adUnit=${adUnit.adUnit.id}, " +
                                    "adapterFactories=${updated.adapterFactories.size}"
                    )
                    components = updated
                    // lastConfig moves only together with components, so the pair always describes
                    // the same successful build.
                    lastConfig = config
                    updated
                } else {
                    current
                }
            } else {
                current
            }
        }
                ?: run {
                    // On a first build, exceptions from buildComponents propagate to
                    // startSelection, which maps them to INVALID_CONFIG.
                    val newComponents =
                            buildComponents(adUnit, config, adUnitConfig, publisherAdConfig)
                                    ?: return@synchronized null
                    val adLoader = adLoaderFactory.create()
                    val newCacher =
                            cacherFactory.create(
                                    newComponents,
                                    adLoader,
                                    adUnit.adUnit,
                                    adStorageController,
                                    BestLoadedAdObserver {
                                        // Reads the volatile field at each change instead of
                                        // capturing the observer, so replacing or clearing it
                                        // later takes effect.
                                        bestLoadedAdObserver?.onBestLoadedAdChanged(it)
                                    }
                            )
                    logInternal(
                            "ensureInitialized: adUnit=${adUnit.adUnit.id}, " +
                                    "adapterFactories=${newComponents.adapterFactories.size}"
                    )
                    // All four fields are assigned under initLock, so shutdown sees either all of
                    // them set or none of them.
                    components = newComponents
                    loader = adLoader
                    cacher = newCacher
                    lastConfig = config
                    newComponents
                }
    }

    @Suppress("TooGenericExceptionCaught", "SwallowedException")
    private fun buildComponents(
            adUnit: AdUnit,
            config: YieldOptimizerConfig,
            adUnitConfig: NavidAdConfig.AdUnitConfig,
            publisherAdConfig: PublisherAdConfig,
    ): CacherComponents? {
        // The registry narrows the adapter configs to factories that apply to this ad unit and
        // publisher configuration; an empty result ends the build with null.
        val factories =
                adAdapterRegistry.getAdAdapterFactoriesForYo(
                        adUnitConfig,
                        publisherAdConfig,
                        config.adAdapterConfigs
                )
        if (factories.isEmpty()) return null
        val newComponents =
                cacherConfigurationFactory.create(
                        adUnit.adUnit.id,
                        config,
                        factories,
                        adUnit.displayStrategy.priorityNetworks
                )
        // The configuration factory may still yield no adapter factories or no ad calls. Either
        // case is treated like having no adapters, so the cacher never starts with nothing to
        // load.
        if (newComponents.adapterFactories.isEmpty() || newComponents.configuration.adCalls.isEmpty()
        ) {
            return null
        }
        return newComponents
    }

    /**
     * Each notify call is a no-op when no cacher exists, for example before the first selection or
     * after shutdown.
     */
    override fun notifyShowRequested() {
        cacher?.markShowRequested()
    }

    override fun notifyAdShown(adProviderId: String) {
        cacher?.markAdShown(adProviderId)
    }

    override fun notifyAdClosed(adProviderId: String, onProcessed: (Boolean) -> Unit) {
        // With no cacher, onProcessed is called right away with false, so the caller still gets
        // its callback.
        cacher?.deactivateAdCall(adProviderId, onProcessed) ?: onProcessed(false)
    }

    override fun notifyAdRevenue(adProviderId: String, revenue: BigDecimal) {
        cacher?.markAdRevenue(adProviderId, revenue)
    }

    /**
     * Shuts the cacher down and clears everything built for it. The best-loaded observer is kept,
     * and the next startSelection builds a new loader and cacher.
     */
    internal fun shutdown() = synchronized(initLock) {
        cacher?.shutdown()
        cacher = null
        loader = null
        components = null
        lastConfig = null
    }

    private fun logInternal(log: String) {
        YoLog.d("DefaultYieldOptimizer", log)
    }

    companion object {
        /**
         * Fixed selection id under which purged results are expired from storage.
         */
        const val CACHER_SELECTION_ID = 0L

        /**
         * Every cacher built by this factory shares parentScope and runs on mainDispatcher, which
         * defaults to Dispatchers.Main. Storage and telemetry observers are created per cacher for
         * the given storage controller.
         */
        internal fun productionCacherFactory(
                parentScope: CoroutineScope,
                appLifecycleProvider: AppLifecycleProvider,
                lifecycleTelemetry: LifecycleTelemetryService,
                mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
        ): CacherFactory = CacherFactory { components, adLoader, units, asc, observer ->
            AdCacher(
                    cacherConfiguration = components.configuration,
                    priceDiscovery = components.priceDiscovery,
                    adLoader = adLoader,
                    appLifecycleProvider = appLifecycleProvider,
                    adapterFactories = components.adapterFactories,
                    cacherRetriever = components.retriever,
                    cachedAdObserver = cachedAdObserver(asc),
                    purgedAdObserver = purgedAdObserver(asc, lifecycleTelemetry),
                    bestLoadedAdObserver = observer,
                    scope = parentScope,
                    dispatcher = mainDispatcher,
                    units = units,
                    timeoutGraceEmaStore = components.timeoutGraceEmaStore,
            )
        }

        /**
         * Records each cached call result in storage under its adapter; the middle callback
         * argument is ignored.
         */
        internal fun cachedAdObserver(adStorageController: AdStorageController) =
                CachedAdObserver { adapter, _, callResult ->
                    adStorageController.addAdCallResult(adapter, callResult)
                }

        /**
         * On purge, expires the adapter's stored result under CACHER_SELECTION_ID, then emits a
         * purge lifecycle event that carries the billed flag.
         */
        internal fun purgedAdObserver(
                adStorageController: AdStorageController,
                lifecycleTelemetry: LifecycleTelemetryService,
        ) = PurgedAdObserver { adapter, billed ->
            adStorageController.expireAdResultForSelection(CACHER_SELECTION_ID, adapter.adProviderId)
            lifecycleTelemetry.emit(
                    adapterLifecycleEvent("int-ad-cache-purge", adapter, billed, isPurge = true)
            )
        }

        /**
         * Each create call returns a new DefaultAdLoader backed by the same task executor service.
         */
        internal fun productionAdLoaderFactory(
                taskExecutorService: TaskExecutorService,
        ): AdLoaderFactory = AdLoaderFactory { DefaultAdLoader(taskExecutorService) }
    }
}
