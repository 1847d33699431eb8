/*
 * Keeps one SmartCachePool per ad format and takes it through load, show, readiness checks and
 * destroy. load() stores the caller's listener and fetches the strategy. On success,
 * handleStrategyAndLoad picks the format's SmartCacheConfig, and initHandlersFromConfig adds an
 * AdHandler for each placement id not yet in the pool, then starts or resumes loading. Per-format
 * maps hold preset parameters copied onto new handlers, and the current listener that
 * CacheListenerAdapter and revenue forwarding read at event time. A per-format AtomicBoolean turns
 * away overlapping load() calls, and destroy() removes the pool and every entry for that format.
 */
package com.velvatra.core.pool;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.velvatra.core.ad.AdError;
import com.velvatra.core.ad.AdHandler;
import com.velvatra.core.ad.SdkContext;
import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCAdListener;
import com.velvatra.core.api.MCAdRevenueListener;
import com.velvatra.core.api.MCSmartCacheListener;
import com.velvatra.core.format.FormatKeys;
import com.velvatra.core.report.AgentReporter;
import com.velvatra.core.strategy.AbConfig;
import com.velvatra.core.strategy.StrategyFetcher;
import com.velvatra.core.util.ApiLog;
import com.velvatra.core.util.SdkLog;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 智能缓存管理器（单例）
 *
 * 按广告格式 (MCAdFormat) 管理缓存池：拉取策略、按策略中的 plIds 注册 handler、
 * 加载、展示与销毁。
 */
public class SmartCacheManager {

    public static final String TAG = "MCSmartCacheManager";

    /**
     * Volatile so the double-checked lock in getInstance hands other threads a fully built
     * manager.
     */
    public static volatile SmartCacheManager instance;

    /** format -> SmartCachePool */
    public final ConcurrentHashMap<MCAdFormat, SmartCachePool> pools = new ConcurrentHashMap<>(4);

    /** 每个 format 独立控制 loading 状态 */
    public final ConcurrentHashMap<MCAdFormat, AtomicBoolean> loadingFlags = new ConcurrentHashMap<>(4);

    /**
     * Presets are copied onto handlers only when they are created, in initHandlersFromConfig or
     * syncHandlers; changing them here does not reach handlers already in a pool.
     */
    public final ConcurrentHashMap<MCAdFormat, Map<String, Object>> customParams = new ConcurrentHashMap<>(4);
    public final ConcurrentHashMap<MCAdFormat, Map<String, String>> extraParams = new ConcurrentHashMap<>(4);
    /**
     * Holds only positive limits, since setSizeLimit removes the entry for zero or less.
     */
    public final ConcurrentHashMap<MCAdFormat, Integer> sizeLimits = new ConcurrentHashMap<>(4);

    /**
     * The listener from the latest load() for each format. CacheListenerAdapter and revenue
     * forwarding read it at event time, so replacing it redirects callbacks of handlers created
     * earlier.
     */
    public final ConcurrentHashMap<MCAdFormat, MCAdListener> listeners = new ConcurrentHashMap<>(4);

    public SmartCacheManager() {
    }

    /** 获取单例实例 */
    public static SmartCacheManager getInstance() {
        // The first check skips the lock once the instance exists; the second, inside the lock,
        // stops two racing threads from each constructing one.
        if (instance == null) {
            synchronized (SmartCacheManager.class) {
                if (instance == null) {
                    instance = new SmartCacheManager();
                }
            }
        }
        return instance;
    }

    // ======================== 框架接口 ========================

    /**
     * 预设自定义参数。
     *
     * @param format 广告格式
     * @param params 自定义参数键值对，为 null 时清除
     */
    public void setCustomParams(MCAdFormat format, Map<String, Object> params) {
        if (format == null) return;
        // The map itself is stored, not copied; null removes the preset, so handlers created
        // afterwards get no custom params.
        if (params != null) {
            customParams.put(format, params);
        } else {
            customParams.remove(format);
        }
    }

    /**
     * 预设额外参数。
     *
     * @param format 广告格式
     * @param params 额外参数键值对，为 null 时清除
     */
    public void setExtraParams(MCAdFormat format, Map<String, String> params) {
        if (format == null) return;
        if (params != null) {
            extraParams.put(format, params);
        } else {
            extraParams.remove(format);
        }
    }

    /**
     * 预设尺寸限制。
     *
     * @param format 广告格式
     * @param maxSizeKb 限制值，非正数时清除
     */
    public void setSizeLimit(MCAdFormat format, int maxSizeKb) {
        if (format == null) return;
        // For example, setSizeLimit(f, 0) removes f's entry instead of storing 0, so new handlers
        // get no sizeLimit assigned.
        if (maxSizeKb > 0) {
            sizeLimits.put(format, maxSizeKb);
        } else {
            sizeLimits.remove(format);
        }
    }

    /**
     * 获取指定格式的广告缓存池。
     *
     * @param format 广告格式
     * @return SmartCachePool 实例，未初始化则返回 null
     */
    public SmartCachePool getPool(MCAdFormat format) {
        return pools.get(format);
    }

    /**
     * 将 customId 交给指定格式的广告池，由其注销对应的 handler。
     *
     * @param format 广告格式
     * @param customId 自定义 ID
     */
    public void setCustomId(MCAdFormat format, String customId) {
        if (format == null || customId == null) return;
        SmartCachePool pool = pools.get(format);
        // With no pool yet for the format the id is dropped, so a call before the first load() has
        // no effect.
        if (pool != null) {
            pool.unregisterHandler(customId);
        }
    }

    /**
     * Per-format 加载：
     * 拉取策略 -> 解析配置 -> 初始化 handler 并开始加载。
     * 策略拉取失败或配置缺失时回调 onAdLoadFailed。
     *
     * @param context   Context（传给每个新建的 handler）
     * @param format    广告格式（banner/interstitial 等）
     * @param listener  顶层业务监听器（可选，用于回调到上层）
     * @param formatKey 策略配置中对应该格式的键
     */
    public void load(final Context context, final MCAdFormat format,
                        final MCAdListener listener, final String formatKey) {

        // A null format or context returns with no callback to the listener.
        if (format == null || context == null) {
            return;
        }

        ApiLog.log("velvatra_api", "[SmartCache] call load, format=" + format);

        SdkLog.log(TAG, "loadForFormat: format=" + format + ", formatKey=" + formatKey);

        // Check if pool is already in a loading cycle — if so, skip the entire load() call
        SmartCachePool existingPool = pools.get(format);
        if (existingPool != null) {
            // The failure state is reset on every call that finds a pool, even one that is then
            // skipped.
            existingPool.resetFailureState();
            // While the pool reports a running load cycle, the call is reported with the existing
            // request id and ready count, and returns before the new listener is stored.
            if (existingPool.isPoolLoading()) {
                Log.i(TAG, "[SmartCache] loadForFormat skip: pool is in loading cycle for format=" + format);
                AgentReporter.reportLoad(format, "", 1,
                        existingPool.countReadyHandlers(), true, existingPool.getSmartRequestId());
                return;
            }
        }

        // Per-format loading flag: CAS ensures only one caller proceeds
        final AtomicBoolean loading = loadingFlags.get(format);
        final AtomicBoolean flag;
        if (loading == null) {
            AtomicBoolean newFlag = new AtomicBoolean(false);
            // putIfAbsent makes racing callers share one flag: if another thread inserted first,
            // its flag is used and newFlag is discarded.
            AtomicBoolean prev = loadingFlags.putIfAbsent(format, newFlag);
            flag = (prev != null) ? prev : newFlag;
        } else {
            flag = loading;
        }

        // Only one caller can move the flag from false to true; others return until the flag is
        // cleared by a fetch failure, by handleStrategyAndLoad or by resetLoading.
        if (!flag.compareAndSet(false, true)) {
            SdkLog.log(TAG, "loadForFormat: already loading for " + format + ", skip duplicate call");
            String reqId = (existingPool != null) ? existingPool.getSmartRequestId() : "";
            int readyCount = (existingPool != null) ? existingPool.countReadyHandlers() : 0;
            AgentReporter.reportLoad(format, "", 1, readyCount, true, reqId);
            return;
        }

        // Ensure pool exists (with default config until strategy arrives)
        SmartCachePool pool = existingPool;
        // A first load() creates the pool with a default config (min 1, max 1, switch 2, no ids)
        // that isEnabled reports as off; the strategy's config replaces it later in
        // getOrCreatePool.
        if (pool == null) {
            pool = getOrCreatePool(format,
                    new SmartCacheConfig(1, 1, 2, Collections.emptyList()));
        }

        // The request id is renewed before reporting so the report carries the id of this load.
        pool.renewSmartRequestId();

        AgentReporter.reportLoad(format, pool.getSmartRequestId(), 1,
                pool.countReadyHandlers(), false, "");

        // A null listener removes the previous one, so this format's events stop reaching the old
        // listener.
        if (listener != null) {
            listeners.put(format, listener);
        } else {
            listeners.remove(format);
        }

        // -------- Load cascade stage 1: fetch strategy ----------
        AbConfig abConfig = SdkContext.getInstance().getAbConfig();
        // Until the strategy answers, the flag stays true, so further load() calls for this format
        // return early.
        StrategyFetcher.getInstance(context).fetch(abConfig, new StrategyFetcher.StrategyCallback() {
            @Override
            public void onSuccess(AbConfig freshConfig) {
                // A destroy since this fetch started removed or replaced the flag: the late
                // strategy then creates no pool and starts no loads.
                if (loadingFlags.get(format) != flag) {
                    return;
                }
                // -------- Load cascade stage 2: parse config → initHandlers ----------
                handleStrategyAndLoad(context, format, listener, formatKey, freshConfig, flag);
            }

            @Override
            public void onFailure(String errorMsg) {
                // Clearing the flag lets the next load() proceed; code -5202 is shared with the
                // missing-config case in handleStrategyAndLoad.
                flag.set(false);
                SdkLog.log(TAG, "loadForFormat strategy request failed: " + errorMsg);
                if (listener != null) {
                    SdkContext.getInstance().post(() ->
                            listener.onAdLoadFailed(new AdError(
                                    -5202, "Strategy fetch failed: " + errorMsg))
                    );
                }
            }
        });
    }

    /**
     * 用当前策略重新同步指定格式的 handler；
     * 若策略需要更新，另注册回调，在新策略到达后再同步一次。
     */
    public void refreshHandlersIfConfigChanged(final MCAdFormat format) {
        if (format == null) return;
        final SmartCachePool pool = pools.get(format);
        // Never creates a pool: without an existing pool or a current AbConfig nothing happens.
        if (pool == null) return;
        AbConfig abConfig = SdkContext.getInstance().getAbConfig();
        if (abConfig == null) return;

        StrategyFetcher fetcher = StrategyFetcher.getInstance(SdkContext.getInstance().getContext());
        if (fetcher.needsUpdate(abConfig)) {
            SdkLog.log(TAG, "refreshHandlersIfConfigChanged: strategy needs update, register async re-sync listener, format="
                    + format);
            // This listener re-syncs the pool object captured above once a fresh strategy arrives;
            // a failure is only logged.
            fetcher.addListener(new StrategyFetcher.StrategyCallback() {
                @Override
                public void onSuccess(AbConfig freshConfig) {
                    SdkLog.log(TAG, "refreshHandlersIfConfigChanged: async strategy arrived, re-sync handlers for format="
                            + format);
                    syncHandlers(format, pool, freshConfig);
                }

                @Override
                public void onFailure(String errorMsg) {
                    SdkLog.log(TAG, "refreshHandlersIfConfigChanged: async strategy failed: " + errorMsg);
                }
            });
        }
        // The current config is applied right away, whether or not an update was needed.
        fetcher.fetch(abConfig, (StrategyFetcher.StrategyCallback) null);
        syncHandlers(format, pool, abConfig);
    }

    /** 重置指定格式的 loading 标志 */
    public void resetLoading(MCAdFormat format) {
        AtomicBoolean flag = loadingFlags.get(format);
        // Clears the guard so a later load() can pass its compareAndSet; formats without a flag
        // are ignored.
        if (flag != null) {
            flag.set(false);
        }
    }

    /**
     * 展示广告。
     *
     * @param format       广告格式（banner/interstitial 等）
     * @param listener     展示回调监听器
     * @param activity     展示所需的 Activity
     * @param container    广告 View 展示容器
     * @param serverExtras 额外参数
     */
    public void show(final MCAdFormat format, MCAdListener listener,
                        Activity activity, ViewGroup container,
                        Map<String, Object> serverExtras) {
        if (format == null) return;
        ApiLog.log("velvatra_api", "[SmartCache] call show, format=" + format);
        SmartCachePool pool = pools.get(format);
        // Without a pool, the listener gets onAdDisplayFailed with null ad info and code -5205,
        // posted through SdkContext.
        if (pool != null) {
            pool.show(listener, activity, container, serverExtras);
        } else {
            SdkLog.log(TAG, "showForFormat: no pool for " + format);
            if (listener != null) {
                SdkContext.getInstance().post(() ->
                        listener.onAdDisplayFailed(null,
                                new AdError(-5205, "Smart cache not initialized")));
            }
        }
    }

    /** 销毁指定格式的缓存池，并清除该格式的全部预设参数与监听器 */
    public void destroy(MCAdFormat format) {
        if (format == null) return;

        SdkLog.log(TAG, "destroyForFormat: " + format);

        // The pool is removed from the map before destroy, so getPool, show and isReady stop
        // finding it first. A strategy callback still in flight holds the removed flag, so it
        // drops its result.
        SmartCachePool pool = pools.remove(format);
        if (pool != null) {
            pool.destroy();
        }
        // Once the flag is gone, the next load() creates a fresh one and can start at once.
        // Presets and the listener are cleared as well, so they must be set again before that
        // load() if still wanted.
        loadingFlags.remove(format);
        customParams.remove(format);
        extraParams.remove(format);
        sizeLimits.remove(format);
        listeners.remove(format);
    }

    /** 判断指定格式的缓存池中是否已注册该 id 的 handler */
    public boolean hasCache(MCAdFormat format, String customId) {
        if (format == null || customId == null) return false;
        SmartCachePool pool = pools.get(format);
        return pool != null && pool.hasHandler(customId);
    }

    /** 判断指定格式的缓存池是否就绪，未就绪时触发补充 */
    public boolean isReady(MCAdFormat format) {
        if (format == null) return false;
        SmartCachePool pool = pools.get(format);
        if (pool == null) {
            ApiLog.log("velvatra_api", "[SmartCache] call isReady, format=" + format + ", result=false (no pool)");
            SdkLog.log(TAG, "isReadyForFormat: no pool for " + format);
            return false;
        }
        boolean ready = pool.isReady();
        ApiLog.log("velvatra_api", "[SmartCache] call isReady, format=" + format + ", result=" + ready);
        SdkLog.log(TAG, "isReadyForFormat: format=" + format + ", ready=" + ready);
        // A not-ready answer has a side effect: each such call asks the pool to replenish.
        if (!ready) {
            pool.triggerReplenishIfNotReady();
        }
        return ready;
    }

    // ======================== 策略处理 ========================

    /**
     * 解析策略并初始化 handler（策略就绪后调用）：
     *   - 取 formatKey 对应配置，已启用则 initHandlersFromConfig
     *   - 配置缺失或未启用时回调 onAdLoadFailed
     */
    public final void handleStrategyAndLoad(final Context context, final MCAdFormat format,
                                       final MCAdListener listener, final String formatKey,
                                       AbConfig abConfig, AtomicBoolean loading) {
        Map<String, SmartCacheConfig> configs = abConfig.getSmartCacheConfigs();
        // The key comes from the load() caller, whereas syncHandlers builds it from the format
        // with FormatKeys.KeyBuilder; a null config map counts as no config.
        SmartCacheConfig config = (configs != null) ? configs.get(formatKey) : null;

        if (config != null && config.isEnabled()) {
            SdkLog.log(TAG, "handleStrategyAndLoad: formatKey=" + formatKey
                    + ", config=" + config.toString()
                    + ", plIds=" + config.getPlacementIds());
            initHandlersFromConfig(context, format, config, listener);
            // The flag is cleared only after handlers are registered and loading is scheduled, so
            // a load() arriving in between is turned away by the compareAndSet.
            loading.set(false);
        } else {
            // Covers a missing entry and any disabled one, e.g. sw 1 with an empty pl_ids list:
            // the flag is cleared and the listener gets -5202.
            loading.set(false);
            SdkLog.log(TAG, "smart cache not enabled for formatKey=" + formatKey
                    + ", config=" + (config != null ? config.toString() : "null"));
            if (listener != null) {
                SdkContext.getInstance().post(() ->
                        listener.onAdLoadFailed(new AdError(-5202,
                                "Smart cache not configured for format " + formatKey)));
            }
        }
    }

    /**
     * 根据策略中的 plIds 创建 handler 注册到 pool，已注册的 plId 跳过。
     */
    public final void initHandlersFromConfig(Context context, MCAdFormat format,
                                        SmartCacheConfig config, MCAdListener listener) {
        List<String> plIds = config.getPlacementIds();

        SdkLog.log(TAG, "initHandlersFromConfig: format=" + format
                + ", plIds=" + plIds.size()
                + ", min=" + config.getMinCount() + ", max=" + config.getMaxCount());

        SmartCachePool pool = getOrCreatePool(format, config);
        // getOrCreatePool has already pushed this config into an existing pool; handlers whose ids
        // are absent from the new list are then removed before new ones are added.
        pool.removeStaleHandlers(plIds);

        Map<String, Object> customParams = this.customParams.get(format);
        Map<String, String> extraParams = this.extraParams.get(format);
        Integer sizeLimit = this.sizeLimits.get(format);

        for (String plId: plIds) {
            // An id already in the pool keeps its handler as is, so presets changed since that
            // handler was made are not applied to it.
            if (pool.hasHandler(plId)) {
                SdkLog.log(TAG, "handler already registered: " + plId);
                continue;
            }

            AdHandler handler = new AdHandler(context, plId, format);

            handler.smartCache = true;

            if (customParams != null) {
                handler.setCustomParams(customParams);
            }
            if (extraParams != null) {
                handler.setExtraParams(extraParams);
            }
            if (sizeLimit != null && sizeLimit > 0) {
                handler.sizeLimit = sizeLimit;
            }

            // 广告收益回调
            if (listener != null) {
                bindRevenueListener(handler, format, listener);
            }

            pool.registerHandler(handler, config);
        }

        // If pool already has cached ads from previous rounds, callback loaded immediately.
        int existingCount = pool.countReadyHandlers();
        SdkLog.log(TAG, "initHandlersFromConfig done: format=" + format
                + ", registeredHandlers=" + pool.getHandlerCount()
                + ", validCache=" + existingCount
                + ", loading=" + pool.getLoadingCount());

        // Ready ads from earlier rounds are reported at once through the pool's listener with an
        // empty ad source. The load-finished event is left pending for the pool to send when its
        // round ends, and the pool tops up with replenishCache instead of beginning a new cycle.
        if (existingCount > 0) {
            final MCAdInfo bestAd = pool.getBestReadyAd();
            if (bestAd != null) {
                SdkLog.log(TAG, "pool has existing cache, callback loaded; loadFinished only from pool when round done");
                final MCSmartCacheListener cl = pool.getListener();
                if (cl != null) cl.onAdLoaded(format, "", bestAd);
                pool.setLoadFinishPending(true);
                pool.markCacheReused();
                pool.replenishCache(9);
                pool.checkLoadCycle();
                return;
            }
        }

        // Reached when nothing is ready or getBestReadyAd returns null: a new load cycle begins
        // and the next load is scheduled.
        pool.beginLoadCycle();
        pool.scheduleNextLoad(9);
    }

    /** 监听器支持收益回调时，为 handler 绑定收益转发，转发给该格式当前的监听器 */
    public final void bindRevenueListener(AdHandler handler, final MCAdFormat format,
                                     final MCAdListener pl) {
        // Whether to bind depends on the listener given now. Each payment, though, goes to the
        // listener current for the format at that moment, and is dropped if that one was removed
        // or cannot take revenue.
        if (pl instanceof MCAdRevenueListener) {
            handler.setRevenueListener(adInfo -> {
                MCAdListener current = listeners.get(format);
                if (current instanceof MCAdRevenueListener) {
                    ((MCAdRevenueListener) current).onAdRevenuePaid(adInfo);
                }
            });
        }
    }

    // ======================== Handler 热更新 ========================

    /**
     * 用最新策略覆盖当前 handler 配置：
     *   1. 重新解析 plIds
     *   2. 移除不再存在的 handler，新增新出现的 handler
     *   3. 将最新配置写入 pool
     */
    public final void syncHandlers(final MCAdFormat format, final SmartCachePool pool,
                              final AbConfig abConfig) {
        if (abConfig == null) return;

        // The key is built from the format itself here, since no formatKey is passed in.
        String formatKey = FormatKeys.KeyBuilder.build(format);
        Map<String, SmartCacheConfig> configs = abConfig.getSmartCacheConfigs();
        SmartCacheConfig freshConfig = (configs != null) ? configs.get(formatKey) : null;
        // A missing or disabled config leaves the pool as it is: nothing is removed or added, and
        // its config is not updated.
        if (freshConfig == null || !freshConfig.isEnabled()) return;

        List<String> plIds = freshConfig.getPlacementIds();
        int before = pool.getHandlerCount();
        pool.removeStaleHandlers(plIds);
        // The config is updated before new handlers are registered, so the pool already holds the
        // fresh config when they join.
        pool.updateConfig(freshConfig);

        // 为新出现的 plIds 注册新 handler
        Map<String, Object> customParams = this.customParams.get(format);
        Map<String, String> extraParams = this.extraParams.get(format);
        Integer sizeLimit = this.sizeLimits.get(format);
        // Revenue forwarding is bound only if a listener is registered now; handlers added while
        // none is registered never get one, even if load() sets a listener later.
        MCAdListener pl = listeners.get(format);

        for (String plId : plIds) {
            if (pool.hasHandler(plId)) continue;

            // No caller Context exists on this path, so the SDK context is used.
            AdHandler handler = new AdHandler(SdkContext.getInstance().getContext(), plId, format);
            handler.smartCache = true;
            if (customParams != null) handler.setCustomParams(customParams);
            if (extraParams != null) handler.setExtraParams(extraParams);
            if (sizeLimit != null && sizeLimit > 0) handler.sizeLimit = sizeLimit;
            if (pl != null) bindRevenueListener(handler, format, pl);
            pool.registerHandler(handler, freshConfig);
        }

        int after = pool.getHandlerCount();
        // This logs only on a net change. Swapping one id for another, e.g. 3 handlers with one
        // removed and one added, stays 3 -> 3 and logs nothing.
        if (after != before) {
            SdkLog.log(TAG, "syncHandlersForFormat: format=" + format
                    + ", handlers " + before + " -> " + after
                    + ", max=" + freshConfig.getMaxCount());
        }
    }

    /**
     * Creation is checked again under the manager's lock, so two threads never build two pools for
     * one format, and the pool gets its CacheListenerAdapter before it is put in the map. The
     * given config is then applied to whichever pool is returned, new or existing, so the latest
     * caller's config replaces the pool's previous one.
     */
    public final SmartCachePool getOrCreatePool(MCAdFormat format, SmartCacheConfig config) {
        SmartCachePool pool = pools.get(format);
        if (pool == null) {
            synchronized (this) {
                pool = pools.get(format);
                if (pool == null) {
                    pool = new SmartCachePool(format, config);
                    pool.listener = createListener();
                    pools.put(format, pool);
                }
            }
        }
        pool.updateConfig(config);
        return pool;
    }

    /**
     * Each call builds a new adapter bound to this manager, so the pool's events read this
     * manager's listener map.
     */
    public final MCSmartCacheListener createListener() {
        return new CacheListenerAdapter(this);
    }
}
