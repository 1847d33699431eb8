/*
 * Keeps a cache of ready ads for one ad format, spread across several registered AdHandler
 * placements, and decides how many to load, which one to show and when to retry. User load
 * requests (onLoadRequested), isReady=false (triggerIsReadyReplenish), ad closes (onAdClosed) and
 * the retry timer can all lead into scheduleNextLoad, which dispatches handler loads and raises
 * the poolLoading flag. Handler results return through onPlacementLoadSuccess and
 * onPlacementLoadFailed, which schedule more loads and then call tryFinishLoadCycle to release the
 * flag. The loading, shown and failed placement sets are shared state that drives counting and
 * dispatch. show() picks the highest-eCPM ready handler, and each round is tagged with
 * smartRequestId for the AgentReporter reports.
 */
package com.velvatra.core.pool;

import android.app.Activity;
import android.os.SystemClock;
import android.view.ViewGroup;

import com.velvatra.core.ab.AbConfig;
import com.velvatra.core.ab.PlacementAbConfig;
import com.velvatra.core.agent.AgentReporter;
import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCAdListener;
import com.velvatra.core.api.MCMediationAdapter;
import com.velvatra.core.api.MCSmartCacheListener;
import com.velvatra.core.base.AdError;
import com.velvatra.core.base.AdHandler;
import com.velvatra.core.base.AdLoadResult;
import com.velvatra.core.base.SdkContext;
import com.velvatra.core.load.AdLoadHolder;
import com.velvatra.core.load.TrackingInfo;
import com.velvatra.core.threads.Scheduler;
import com.velvatra.core.util.ApiLog;
import com.velvatra.core.util.PriceUtil;
import com.velvatra.core.util.SdkLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SmartCachePool - 单个 adFormat 的广告缓存池。
 * <p>
 * 每个广告类型拥有一个独立的缓存池，管理多个 AdHandler（广告位），实现：
 * - min/max 缓存数量管理
 * - 智能填充（根据当前缓存量计算需要加载的广告位数量）
 * - 竞价选择（选择 eCPM 最高的就绪广告展示）
 * - 自动补充（广告关闭或 isReady=false 后补充）
 * - 失败重试（2 轮，每轮 5 次，延迟 15/30/45/60/120 秒）
 * - 加载超时兜底（isPoolLoading 卡住超过 5 分钟强制重置）
 */
public class SmartCachePool {

    public static final String TAG = "SmartCachePool";

    /**
     * 重试延迟（秒），按每轮内的尝试序号取值
     */
    public static final int[] RETRY_DELAYS_SEC = {15, 30, 45, 60, 120};

    /**
     * 每轮重试的尝试次数
     */
    public static final int ATTEMPTS_PER_ROUND = 5;

    /**
     * 最多重试轮次：5(轮1) + 5(轮2) = 10 次
     */
    public static final int MAX_RETRY_ROUNDS = 2;

    /**
     * 最多重试次数 = ATTEMPTS_PER_ROUND * MAX_RETRY_ROUNDS = 10 次
     * scheduleRetry() 中使用此阈值判断是否继续重试
     */
    public static final int MAX_RETRY_ATTEMPTS = ATTEMPTS_PER_ROUND * MAX_RETRY_ROUNDS;

    /**
     * 正在加载的广告位列表（placement IDs）
     */
    public final Set<String> loadingPlacements = Collections.synchronizedSet(new HashSet<>());

    /**
     * 已被展示过的广告位列表（展示时加入，加载成功后移除）
     */
    public final Set<String> shownPlacements = Collections.synchronizedSet(new HashSet<>());

    /**
     * 本轮失败的广告位列表
     */
    public final Set<String> failedPlacements = Collections.synchronizedSet(new HashSet<>());

    // 已调度的重试次数
    public int retryCount = 0;

    /**
     * 执行重试的 Future，达到 MAX_RETRY_ATTEMPTS 后停止。
     * Next trigger: only on user load() call or isReady()=false.
     */
    public ScheduledFuture<?> retryFuture;

    // isReady=false 触发补充的互斥标志，防止重复触发
    public final AtomicBoolean replenishPending = new AtomicBoolean(false);

    // 广告类型
    public final MCAdFormat adFormat;

    // 缓存数量下限/上限（从 SmartCacheConfig 读取）
    public int minPoolSize;
    public int maxPoolSize;

    // 缓存列表
    public final List<AdHandler> handlers = Collections.synchronizedList(new ArrayList<>());

    // 缓存级别监听器
    public volatile MCSmartCacheListener listener;

    public MCSmartCacheListener getListener() {
        return listener;
    }

    // 缓存池本轮加载锁，防止本轮加载进行中时重复触发加载
    // 加载进行中（isPoolLoading=true）时，补充/重试触发点都 skip 不触发新加载
    public final AtomicBoolean poolLoading = new AtomicBoolean(false);
    // 首次标记 isPoolLoading=true 的时间（elapsedRealtime），用于超时兜底
    public volatile long loadStartMs = 0;
    // 超时兜底阈值（毫秒）：5 分钟
    public static final long LOADING_TIMEOUT_MS = 5 * 60 * 1000L;

    /**
     * Held only by show(), so overlapping show calls run selection, marking the winner as shown
     * and the winner's show call one after another.
     */
    public final Object lock = new Object();

    // cacheId(smartRequestId)：一轮缓存的唯一标识，由 renewSmartRequestId() 生成，
    // 在加载分发、展示竞价对比等埋点中使用。
    public String smartRequestId;

    /**
     * 本次缓存加载的 cacheId（即 smartRequestId）。
     */
    public String getSmartRequestId() {
        return smartRequestId;
    }

    /**
     * Takes min/max straight from the config without checking isEnabled, unlike updateConfig.
     */
    public SmartCachePool(MCAdFormat adFormat, SmartCacheConfig config) {
        this.adFormat = adFormat;
        this.minPoolSize = config.getMin();
        this.maxPoolSize = config.getMax();
    }

    // ==================== 配置更新 ====================

    /**
     * 更新 min/max（配置为空或未启用时忽略）。
     */
    public void updateConfig(SmartCacheConfig config) {
        // A null or disabled config leaves the previous bounds in place rather than zeroing them.
        if (config == null || !config.isEnabled()) return;
        this.minPoolSize = config.getMin();
        this.maxPoolSize = config.getMax();
    }

    /**
     * 当前池内有效的 min（不超过当前 handler 数量）
     */
    public final int getEffectiveMin() {
        int size = handlers.size();
        // An empty pool is treated as size 1, so the clamp depends only on minPoolSize; e.g. min=3
        // with 2 handlers gives 2, and with 0 handlers gives min(3,1)=1.
        if (size <= 0) size = 1;
        return Math.min(minPoolSize, size);
    }

    /**
     * 当前池内有效的 max（不超过当前 handler 数量）
     */
    public final int getEffectiveMax() {
        int size = handlers.size();
        // Same clamp as getEffectiveMin; e.g. max=5 with 3 registered handlers gives 3, so the
        // pool never aims for more ads than it has placements.
        if (size <= 0) size = 1;
        return Math.min(maxPoolSize, size);
    }

    // ==================== 注册/注销广告位 ====================

    /**
     * 注册广告位到缓存池，已注册的广告位跳过。
     *
     * @param handler 广告位 handler
     * @param config  smartcache 配置
     */
    public void registerHandler(AdHandler handler, SmartCacheConfig config) {
        String placementId = handler.getPlacementId();

        // 检查重复：已注册则跳过
        synchronized (handlers) {
            // The duplicate check and the add share one hold of the list's monitor, so two
            // concurrent registrations of the same id cannot both pass the check; the handler
            // registered first stays.
            for (AdHandler h : handlers) {
                if (h.getPlacementId().equals(placementId)) {
                    return;
                }
            }
            handlers.add(handler);
        }

        SdkLog.log(TAG, "registerHandler: " + placementId
                + ", format=" + adFormat
                + ", total=" + handlers.size()
                + ", effectiveMin=" + getEffectiveMin()
                + ", effectiveMax=" + getEffectiveMax());

    }

    /**
     * 注销广告位
     */
    public void unregisterHandler(String placementId) {
        // Removes only the first handler with a matching id, which is enough because
        // registerHandler keeps ids unique; unlike removeStaleHandlers, the removed handler is not
        // destroyed here.
        synchronized (handlers) {
            for (int i = 0; i < handlers.size(); i++) {
                if (handlers.get(i).getPlacementId().equals(placementId)) {
                    handlers.remove(i);
                    break;
                }
            }
        }

        // A stale id in loadingPlacements would keep inflating the loading count in
        // scheduleNextLoad and keep tryFinishLoadCycle from closing the round, so every set drops
        // the id.
        loadingPlacements.remove(placementId);
        shownPlacements.remove(placementId);
        failedPlacements.remove(placementId);

        SdkLog.log(TAG, "unregisterHandler: " + placementId
                + ", remaining=" + handlers.size());
    }

    /**
     * 销毁缓存池：销毁所有 handler 并清空状态，释放资源。
     */
    public void destroy() {
        // Set first so the retry task, scheduleNextLoad and triggerIsReadyReplenish, which all
        // check destroyed, stop starting new work.
        destroyed = true;
        poolLoading.set(false);
        cancelRetryTask();

        // 销毁所有 handler
        synchronized (handlers) {
            for (AdHandler h : handlers) {
                // Each destroy is wrapped so one throwing handler does not stop the others from
                // being destroyed or the list from being cleared.
                try {
                    h.destroy();
                } catch (Throwable t) {
                    SdkLog.log(TAG, "error destroying handler: " + t.getMessage());
                }
            }
            handlers.clear();
        }

        // The sets are cleared after the handlers, so counts taken later see an empty pool with no
        // in-flight or failed ids.
        loadingPlacements.clear();
        shownPlacements.clear();
        failedPlacements.clear();

        // Load callbacks read the listener into a local and skip null, so callbacks that arrive
        // after destroy reach no listener.
        listener = null;

        SdkLog.log(TAG, "destroyed pool for format=" + adFormat);
    }

    /**
     * 根据配置同步 handler 列表：移除并销毁不在当前配置中的 handler。
     *
     * @param configPlacementIds 当前配置中的广告位 ID 列表
     */
    public void removeStaleHandlers(List<String> configPlacementIds) {
        // A set makes each membership test constant time; an empty config list removes and
        // destroys every handler.
        Set<String> configSet = new HashSet<>(configPlacementIds);
        List<AdHandler> toRemove = new ArrayList<>();

        synchronized (handlers) {
            // 遍历现有 handler，找出不在配置中的
            for (int i = handlers.size() - 1; i >= 0; i--) {
                // The loop walks from the end, so removing index i shifts only entries that were
                // already visited and no handler is skipped.
                AdHandler h = handlers.get(i);
                if (!configSet.contains(h.getPlacementId())) {
                    toRemove.add(h);
                    handlers.remove(i);
                }
            }
        }

        // 清理被移除 handler 的状态引用
        for (AdHandler h : toRemove) {
            // Cleanup and destroy run after the list lock is released, so handler destroy code
            // does not run while that lock is held.
            String pid = h.getPlacementId();
            loadingPlacements.remove(pid);
            shownPlacements.remove(pid);
            failedPlacements.remove(pid);
            try {
                h.destroy();
            } catch (Throwable t) {
                SdkLog.log(TAG, "error destroying stale handler: " + pid + ", " + t.getMessage());
            }
            SdkLog.log(TAG, "removeStaleHandler: " + pid + " (no longer in config)");
        }
        if (!toRemove.isEmpty()) {
            SdkLog.log(TAG, "removeStaleHandlers: removed " + toRemove.size()
                    + ", remaining=" + handlers.size());
        }
    }

    /**
     * 检查指定 placementId 是否在缓存池中
     */
    public boolean hasHandler(String placementId) {
        synchronized (handlers) {
            for (AdHandler h : handlers) {
                if (h.getPlacementId().equals(placementId)) return true;
            }
        }
        return false;
    }

    // ==================== 设置缓存级别监听器 ====================

    /**
     * 设置缓存级别加载监听器（传 null 表示不监听）。
     *
     * @param listener 监听器，不监听时传 null
     */
    public void setListener(MCSmartCacheListener listener) {
        this.listener = listener;
    }

    // ==================== isReady / 获取最优广告 ====================

    /**
     * 当前轮次是否有广告位加载成功。
     * 由 onPlacementLoadSuccess 置 true；
     * 由 renewSmartRequestId() 重置为 false。
     */
    public volatile boolean loadSucceeded = false;

    /**
     * 本轮 isReady 埋点已发送过（isReady=false 且本轮未成功时只发一次）。
     * 每轮由 renewSmartRequestId() 重置。
     */
    public final AtomicBoolean readyCheckPending = new AtomicBoolean(false);

    // 缓存池当前是否有可用广告（任一 handler 就绪即为 true）
    public boolean isReady() {
        // Ready as soon as any handler's isReady(2) is true. Unlike countValidForLoad, this does
        // not exclude placements that have already been shown.
        boolean ready = false;
        synchronized (handlers) {
            for (AdHandler h : handlers) {
                if (h.isReady(2)) {
                    SdkLog.log(TAG, "isReady: true, readyHandler="
                            + h.getPlacementId() + ", totalHandlers="
                            + handlers.size());
                    ready = true;
                    break;
                }
            }
        }

        if (!ready) {
            SdkLog.log(TAG, "isReady: false, totalHandlers=" + handlers.size()
                    + ", loading=" + loadingPlacements.size());
        }

        // getIsReady 埋点（cacheId=smartRequestId）
        boolean succeeded = loadSucceeded;
        // isLoadFailed only means that no load has succeeded in the current round, which also
        // covers a round that is still loading.
        boolean isLoadFailed = !succeeded;
        // When the pool is ready or the round has succeeded, the report goes out on every call. A
        // not-ready check in a round with no success reports only the first time, through
        // readyCheckPending, until renewSmartRequestId resets it. The compareAndSet is evaluated
        // only in that case because of short-circuiting.
        if (ready || succeeded || readyCheckPending.compareAndSet(false, true)) {
            sendIsReadyAgent(ready, isLoadFailed);
        }
        return ready;
    }

    /**
     * isReady=false 时触发补充加载，通过 replenishPending 防止重复触发。
     */
    public void triggerIsReadyReplenish() {
        // A destroyed pool ignores the trigger, so no new round id, report or load is started.
        if (destroyed) return;

        // The timeout check runs first so a poolLoading flag stuck for more than five minutes
        // cannot block replenishment indefinitely.
        resetLoadingIfTimedOut();
        if (poolLoading.get()) {
            SdkLog.log(TAG, "triggerIsReadyReplenish: pool is loading, skip, format=" + adFormat);
            return;
        }

        // Repeated isReady=false calls trigger at most one replenish. The flag is cleared on a load
        // success, when every handler has failed in onPlacementLoadFailed, by the timeout reset,
        // or below when no load starts.
        if (replenishPending.compareAndSet(false, true)) {
            SdkLog.log(TAG, "isReady=false triggered replenish for format=" + adFormat);
            // Handlers are refreshed before failures are cleared and loads are scheduled, so
            // dispatch works on whatever list the manager leaves after refreshing.
            SmartCacheManager.getInstance().refreshHandlers(adFormat);
            // Without this clear, placements that failed in an earlier round would still be
            // skipped by scheduleNextLoad and hasAvailableHandler.
            failedPlacements.clear();
            // The new round id is created before the report and the dispatch, so both carry the
            // same smartRequestId.
            renewSmartRequestId();
            sendReplenishLoadAgent();
            // Unlike replenishCache, this does not compare validForLoad with max first;
            // scheduleNextLoad does that check itself and may return without dispatching.
            scheduleNextLoad(11);
            // With no load started, nothing else clears the flag, so the next isReady=false
            // tries again.
            if (!poolLoading.get()) {
                replenishPending.set(false);
            }
        }
    }

    /**
     * 广告关闭后补充缓存；isPoolLoading() == true 时直接 skip 不触发新加载。
     */
    public void onAdClosed() {
        // Uses the same timeout-then-loading guard as the other triggers. A close during a running
        // round adds nothing, and that round's success path keeps scheduling while the pool is
        // below max.
        resetLoadingIfTimedOut();
        if (poolLoading.get()) {
            SdkLog.log(TAG, "onAdClosed: pool is loading, skip replenish"
                    + ", format=" + adFormat);
            return;
        }

        SdkLog.log(TAG, "onAdClosed: trigger replenish for format=" + adFormat);
        // 新周期：清空失败列表
        failedPlacements.clear();

        // Type 12 is logged as show_close_replenish, and because it is not 9, replenishCache
        // renews the round id and sends the replenish report for it.
        replenishCache(12);
    }

    // ==================== 智能填充调度 ====================

    /**
     * 补充缓存
     */
    public void replenishCache(int loadType) {
        resetLoadingIfTimedOut();

        // 加载进行中（isPoolLoading=true）时 skip 不触发新加载
        if (poolLoading.get()) {
            SdkLog.log(TAG, "replenishCache: pool is loading, skip"
                    + ", format=" + adFormat);
            return;
        }
        // 刷新 handler
        SmartCacheManager mgr = SmartCacheManager.getInstance();
        // The refresh runs before counting, so validForLoad and the effective max are taken from
        // the refreshed handler list.
        mgr.refreshHandlers(adFormat);
        // 计算需要加载的广告位数量（只看缓存，不减 isLoading）
        int validForLoad = countValidForLoad();
        int eff = getEffectiveMax();

        // Example: max=3 with two unshown ready ads gives 2 < 3, so a load is scheduled. In-flight
        // loads are not subtracted here; scheduleNextLoad subtracts them.
        if (validForLoad < eff) {
            SdkLog.log(TAG, "replenishCache: validCountForLoad=" + validForLoad + " < max=" + eff);

            // 本轮补充开始：新 cacheId 并上报补充埋点
            if (loadType != 9) {
                // Type 9 keeps the current round id, matching onLoadRequested, which reuses an
                // existing smartRequestId. Every other type starts a fresh id and reports the
                // replenish.
                renewSmartRequestId();
                sendReplenishLoadAgent();
            }

            scheduleNextLoad(loadType);
        }
    }

    /**
     * 调度下一次加载：按 min/max 计算需填充数量，
     * 排除正在加载、本轮失败以及已有未展示缓存的广告位后分发加载。
     */
    public void scheduleNextLoad(int loadType) {
        // Destroyed pools never dispatch, which also stops the continuation scheduling done from
        // late load callbacks.
        if (destroyed) return;

        // validForLoad counts unshown ready ads and loading counts in-flight placements. Both
        // limits are clamped to the handler count.
        int validForLoad = countValidForLoad();
        int loading = loadingPlacements.size();
        int eff = getEffectiveMax();
        int effMin = getEffectiveMin();

        // 可用缓存广告数（不含 shown），达到 max 则不再加载
        if (validForLoad >= eff) {
            // Once unshown ready ads alone reach max, no load is needed, whatever is in flight.
            SdkLog.log(TAG, "scheduleNextLoad skip: validForLoad(" + validForLoad + ") >= max(" + eff + "), loadType=" + loadType);
            return;
        }

        // In-flight loads count toward max so that repeated triggers do not overshoot; e.g. max=3,
        // valid=1, loading=2 stops here.
        if (validForLoad + loading >= eff) {
            SdkLog.log(TAG, "scheduleNextLoad skip: validForLoad(" + validForLoad + ")+loading(" + loading + ") >= max(" + eff + "), loadType=" + loadType);
            return;
        }

        // slots = min(max - 可用缓存 - 加载中, min值)
        int deficit = eff - validForLoad - loading;
        // Worked example: max=4, valid=1, loading=0, min=2 gives deficit 3 and
        // slotsToFill=min(3,2)=2. Each call therefore starts at most min loads, and later success
        // callbacks fill the rest.
        int slotsToFill = Math.min(deficit, effMin);
        // Reached when the effective min is 0, because the checks above already keep the deficit
        // positive; such a pool never dispatches.
        if (slotsToFill <= 0) {
            SdkLog.log(TAG, "scheduleNextLoad skip: slotsToFill=" + slotsToFill
                    + " (max=" + eff + ", valid=" + validForLoad + ", min=" + effMin + ", loading=" + loading + "), loadType=" + loadType);
            return;
        }

        SdkLog.log(TAG, "scheduleNextLoad: loadType=" + loadType
                + ", slotsToFill=" + slotsToFill
                + " | validForLoad=" + validForLoad + ", loading=" + loading
                + ", failed=" + failedPlacements.size() + ", min=" + effMin + ", max=" + eff + ", total=" + handlers.size());

        // 找出需要加载的 handler
        List<AdHandler> dispatch = new ArrayList<>();

        // Handlers are taken in registration order. A placement is skipped while its request is in
        // flight, after it failed this round, or while it holds an unshown ready ad, so only empty
        // or already-shown placements are reloaded.
        synchronized (handlers) {
            for (AdHandler h : handlers) {
                if (dispatch.size() >= slotsToFill) break;
                String placementId = h.getPlacementId();

                if (loadingPlacements.contains(placementId)) continue;
                if (failedPlacements.contains(placementId)) continue;
                // 避免发起不必要的请求：已有可用缓存且未被展示过则跳过
                if (h.isReady(0) && !shownPlacements.contains(placementId)) continue;

                dispatch.add(h);
            }
        }

        // When no candidate is left, poolLoading stays unchanged, which lets
        // triggerIsReadyReplenish clear replenishPending afterwards.
        if (dispatch.isEmpty()) {
            SdkLog.log(TAG, "scheduleNextLoad: no available handler to dispatch, loadType=" + loadType);
            return;
        }

        // 首次标记 isPoolLoading = true，并记录加载开始时间（用于超时兜底）
        if (!poolLoading.getAndSet(true)) {
            // Only the call that flips the flag from false records the start time and the load
            // type. Continuation calls in the same round keep both, so the five-minute timeout
            // measures the whole round and lastLoadType stays the trigger that opened it.
            loadStartMs = SystemClock.elapsedRealtime();
            lastLoadType = loadType;
        }

        ApiLog.log("velvatra_api", "[SmartCache] dispatch load, format=" + adFormat
                + ", trigger=" + loadTypeName(loadType) + ", count=" + dispatch.size());

        // 分发加载
        for (AdHandler h : dispatch) {
            String pid = h.getPlacementId();
            // The id enters loadingPlacements before load() is called, so a callback that runs
            // inside load() already finds it there to remove.
            loadingPlacements.add(pid);
            // 每次分发都带上本轮 smartRequestId
            h.setSmartRequestId(smartRequestId);
            SdkLog.log(TAG, ">>> dispatch loadAd: " + pid
                    + ", loadType=" + loadType + ", smartRequestId=" + smartRequestId
                    + ", isReady=" + h.isReady(0)
                    + ", shown=" + shownPlacements.contains(pid));

            h.load(loadType);
        }
    }

    // 当前加载周期的加载类型，继续调度时复用
    public volatile int lastLoadType = 9;

    // ==================== 加载回调 ====================

    /**
     * 有广告位加载成功
     */
    public void onPlacementLoadSuccess(AdHandler handler, MCAdInfo bestAd) {
        String pid = handler.getPlacementId();
        // Leaving all three sets makes the fresh ad count as valid. The shown mark is cleared
        // because the placement now holds a new, unshown ad.
        loadingPlacements.remove(pid);
        shownPlacements.remove(pid);
        failedPlacements.remove(pid);

        // Counted after the set updates, so the newly loaded ad is included.
        int validForLoad = countValidForLoad();
        SdkLog.log(TAG, "onPlacementLoadSuccess: " + pid
                + " | pool state: validForLoad=" + validForLoad
                + ", totalValid=" + countReadyHandlers()
                + ", loading=" + loadingPlacements.size()
                + ", failed=" + failedPlacements.size()
                + ", effectiveMax=" + getEffectiveMax()
                + ", loadedCallbackFired=" + loadedCallbackFired);

        // Any success resets retryCount and cancels a pending retry timer, so a later all-failed
        // outcome starts again from the 15 s delay.
        resetRetryCount();

        // 加载成功，清除补充互斥标志，标记本轮加载成功
        replenishPending.set(false);
        loadSucceeded = true;

        // 缓存级加载成功回调（本次加载周期只回调一次）
        SdkLog.log(TAG, ">>> fire onAdLoaded for " + pid
                + ", callbackFired=" + loadedCallbackFired);
        // loadedCallbackFired is shared with the failure path and onLoadRequested, so one cycle
        // gives the listener either a single onAdLoaded or a single onAdLoadFailed, until
        // beginLoadCycle clears it.
        if (!loadedCallbackFired) {
            loadedCallbackFired = true;
            // The volatile listener is read once into a local, so a concurrent setListener(null)
            // or destroy between the check and the call cannot cause a call on null.
            MCSmartCacheListener currentListener = listener;
            if (currentListener != null) {
                currentListener.onAdLoaded(adFormat, pid, bestAd);
            }
        }

        // 重置 SmartCacheManager 的填充状态
        SmartCacheManager.getInstance().resetLoading(adFormat);

        // 不满继续填充
        if (validForLoad < getEffectiveMax()) {
            SdkLog.log(TAG, "pool not full, continue scheduling: validForLoad="
                    + validForLoad + " < max=" + getEffectiveMax());
            // Continuation reuses the type of the trigger that opened the round, so the dispatch
            // log keeps that trigger's name.
            scheduleNextLoad(lastLoadType);
        } else {
            SdkLog.log(TAG, "pool full after load success, validForLoad="
                    + validForLoad + " >= max=" + getEffectiveMax());
        }

        // Finishing is tried last, after any continuation dispatch has added ids to
        // loadingPlacements, so the round closes only when nothing is in flight.
        tryFinishLoadCycle();
    }

    /**
     * 设置本轮结束时是否回调 onAdLoadFinished。
     */
    public void setLoadFinishPending(boolean pending) {
        this.loadFinishPending = pending;
    }

    // 本轮加载结束时是否需要回调 onAdLoadFinished（由 load 流程置位，回调一次后清除）
    public boolean loadFinishPending = false;

    // 本轮 onAdLoaded / onAdLoadFailed 是否已回调（两者合计只回调一次）
    public boolean loadedCallbackFired = false;

    /**
     * 开始一轮加载
     */
    public void beginLoadCycle() {
        // Starts the cycle from a clean slate: a load callback may fire again, onAdLoadFinished is
        // due at the end, earlier failures no longer block dispatch, and retry backoff restarts at
        // the first delay.
        loadedCallbackFired = false;
        loadFinishPending = true;
        failedPlacements.clear();
        resetRetryCount();
    }

    /**
     * 本轮加载完成检查：loading 空时发 loadFailed/loadFinished 埋点，
     * 并按 loadFinishPending 回调 onAdLoadFinished，最后释放 isPoolLoading。
     */
    public final void tryFinishLoadCycle() {
        // 本轮仍有加载中的 handler：不收尾，等回调
        if (!loadingPlacements.isEmpty()) return;

        // Every call that finds loadingPlacements empty sends the finished report and then
        // releases poolLoading. onAdLoadFinished is guarded separately by loadFinishPending, so it
        // fires once per cycle even when this method runs more than once.
        int totalValid = countReadyHandlers();

        // 发送加载失败和加载完成埋点
        if (!failedPlacements.isEmpty()) {
            // The failed report goes out only when some placement failed in this round, and always
            // before the finished report.
            sendLoadFailedAgent();
        }
        sendLoadFinishedAgent();

        // 加载完成标记为真时回调 onAdLoadFinished
        if (loadFinishPending) {
            // Cleared before the listener is called, so a re-entrant call from the listener cannot
            // fire onAdLoadFinished a second time.
            loadFinishPending = false;
            SdkLog.log(TAG, ">>> fire onAdLoadFinished: format=" + adFormat
                    + ", totalValid=" + totalValid
                    + ", failed=" + failedPlacements.size()
                    + ", loadedCallbackFired=" + loadedCallbackFired);

            MCSmartCacheListener currentListener = listener;
            if (currentListener != null) {
                currentListener.onAdLoadFinished(adFormat);
            }
        }

        // 释放轮次锁，允许下一轮加载
        poolLoading.set(false);
        SdkLog.log(TAG, "load cycle ended, isPoolLoading=false"
                + ", format=" + adFormat);
    }

    /**
     * 有广告位加载失败，在处理失败状态后立即继续调度（无论所有 handler 是否都处理完毕）
     */
    public void onPlacementLoadFailed(AdHandler handler) {
        String pid = handler.getPlacementId();
        loadingPlacements.remove(pid);
        // The id stays failed for the rest of the round, so scheduleNextLoad and
        // hasAvailableHandler skip it until a trigger clears the set.
        failedPlacements.add(pid);

        int validForLoad = countValidForLoad();
        // True when some handler is not loading, not failed and not holding an unshown ready ad.
        boolean hasAvail = hasAvailableHandler();
        SdkLog.log(TAG, "onPlacementLoadFailed: " + pid
                + " | pool state: validForLoad=" + validForLoad
                + ", loading=" + loadingPlacements.size()
                + ", failed=" + failedPlacements.size()
                + ", hasAvailable=" + hasAvail
                + ", effectiveMax=" + getEffectiveMax()
                + ", loadedCallbackFired=" + loadedCallbackFired);

        // 有可用未失败 handler → 立即继续调度（不必等所有 handler 完成）
        if (validForLoad < getEffectiveMax() && hasAvail) {
            SdkLog.log(TAG, "still has available handlers, continue scheduling");
            // Another handler is tried right away instead of waiting for the other loads; e.g.
            // with max=2, valid=0 and one of three handlers failed, an untried handler may start
            // at once, subject to the slot count in scheduleNextLoad.
            scheduleNextLoad(lastLoadType);
        }

        // 所有 handler 都处理完毕且无可用的 handler
        if (loadingPlacements.isEmpty() && !hasAvail) {
            SdkLog.log(TAG, ">>> all handlers done, no more available, validForLoad=" + validForLoad);
            // Reached only when nothing is in flight and no handler is left to try. Clearing
            // replenishPending lets the next isReady=false start a new replenish.
            replenishPending.set(false);
            SmartCacheManager.getInstance().resetLoading(adFormat);

            // Retry timers start only when the pool has no unshown ready ad at all; a partly
            // filled pool waits for the next trigger instead.
            if (validForLoad == 0) {
                SdkLog.log(TAG, ">>> no cache at all, entering retry mechanism");
                scheduleRetry();
            }

            // 缓存级加载失败回调（本次加载周期只回调一次）
            if (!loadedCallbackFired) {
                // The failure callback fires only if this cycle has not already reported, so a
                // cycle with one success followed by failures reports onAdLoaded only.
                loadedCallbackFired = true;
                SdkLog.log(TAG, ">>> fire onAdLoadFailed callback");
                MCSmartCacheListener currentListener = listener;
                if (currentListener != null) {
                    currentListener.onAdLoadFailed(adFormat, null);
                }
            }
        }

        // Called on both branches, so the cycle closes once the last in-flight load fails even
        // when no new load was scheduled above.
        tryFinishLoadCycle();
    }

    /**
     * 加载请求入口：生成/复用 cacheId 并开始一轮加载；
     * 池中已有就绪广告时直接回调加载成功，否则调度加载。
     */
    public void onLoadRequested(AdHandler handler, int loadType) {
        // A round id is created only when none exists yet, so repeated user loads keep the current
        // cacheId; the replenish and retry paths are what renew it.
        if (smartRequestId == null) {
            renewSmartRequestId();
        }
        // Each request restarts the cycle bookkeeping, even while a round is loading, which resets
        // the one-time callback guard and the retry state.
        beginLoadCycle();

        String pid = handler.getPlacementId();

        SdkLog.log(TAG, "onLoadRequested: " + pid + ", loadType=" + loadType);
        int canUse = countReadyHandlers();

        // Only load type 0 may be answered from cache, and shown ads count too. With two ready
        // ads, the handler and the listener are told loaded at once with the highest-eCPM ad, and
        // no load starts.
        if (loadType == 0 && canUse > 0) {
            MCAdInfo bestAd = getBestReadyAd();
            if (bestAd != null) {
                SdkLog.log(TAG, "cache pool has valid ad, directly callback loaded to " + pid);
                // Marked fired before notifying, so success or failure callbacks later in this
                // cycle do not report a second time.
                loadedCallbackFired = true;
                handler.notifyLoaded(null, bestAd, null);

                MCSmartCacheListener currentListener = listener;
                if (currentListener != null) {
                    currentListener.onAdLoaded(adFormat, pid, bestAd);
                }

                // beginLoadCycle already set this flag. checkLoadCycle then ends the cycle at once
                // if nothing is in flight, which fires onAdLoadFinished.
                setLoadFinishPending(true);
                checkLoadCycle();
                return;
            }
        }

        int eff = getEffectiveMax();
        int validForLoad = countValidForLoad();

        // Example: with max=2, two unshown ready ads return here, while one ready ad continues to
        // scheduleNextLoad.
        if (validForLoad >= eff) {
            SdkLog.log(TAG, "cache pool full for load (" + validForLoad + ">=" + eff + "), skip loading");
            return;
        }

        // Dispatched as type 9, logged as manual_load, whatever loadType was passed in; this also
        // keeps the current round id.
        scheduleNextLoad(9);
    }

    /**
     * 检查本轮加载是否结束并收尾。
     */
    public void checkLoadCycle() {
        tryFinishLoadCycle();
    }

    /**
     * 获取缓存中 eCPM 最高的就绪广告信息
     */
    public MCAdInfo getBestReadyAd() {
        MCAdInfo bestAd = null;
        // Starting at -1 lets an ad with eCPM 0 still be chosen. The strict greater-than keeps the
        // first of equal prices, so ties go to the earlier-registered handler, and shown ads are
        // included.
        double maxEcpm = -1;

        synchronized (handlers) {
            for (AdHandler h : handlers) {
                AdLoadHolder holder = h.getLoadHolder();
                if (holder == null) continue;

                AdLoadResult result = holder.getResult();
                if (result == null) continue;

                MCMediationAdapter adapter = result.getAdapter();
                if (adapter == null || !adapter.isAdReady()) continue;

                double ecpm = PriceUtil.getEcpm(result.getAdInfo());
                if (ecpm > maxEcpm) {
                    maxEcpm = ecpm;
                    bestAd = result.getAdInfo();
                }
            }
        }

        return bestAd;
    }

    // ==================== 展示竞价选择 ====================

    /**
     * 展示入口：经竞价选择 eCPM 最高的广告位，上报 show_compare 埋点后由 winner 广告位执行 show。
     */
    public void show(MCAdListener adListener, Activity activity,
                     ViewGroup viewContainer, Map<String, Object> mcmExtData) {
        // The lock makes winner selection, marking it shown and starting its show one step per
        // caller.
        synchronized (lock) {
            SelectionResult result = selectWinner();

            AdHandler winner = result.winner;
            if (winner != null) {
                String winnerPid = winner.getPlacementId();
                SdkLog.log(TAG, "showFromManager: winner=" + winnerPid);
                // The compare report is sent before show, so it describes the candidates as they
                // stood at selection.
                sendShowCompareAgent(result);
                // Marking the winner shown stops countValidForLoad from counting it and lets
                // scheduleNextLoad reload it even while its ad still reports ready; the mark is
                // removed on its next successful load.
                shownPlacements.add(winnerPid);
                winner.show(activity, viewContainer, mcmExtData, adListener, this.listener, adFormat);
                return;
            }

            SdkLog.log(TAG, "showFromManager: no valid cache found");
            // With no winner, the failure goes to the caller's listener on the main thread, and no
            // replenish is started here.
            SdkContext.getInstance().runOnMainThread(() -> {
                if (adListener != null) {
                    adListener.onAdDisplayFailed(null, new AdError(-5205,
                            "Smart cache pool has no valid ad"));
                }
            });
        }
    }

    /**
     * 单个候选广告的展示竞价结果
     */
    public static class Candidate {
        /**
         * Snapshot of one ready handler at selection time; requestId and sourceId are read while
         * the candidate is built and then passed to the compare report.
         */
        public AdHandler handler;
        public double ecpm;
        public String requestId;
        public String sourceId;
    }

    /**
     * 竞价选择结果：winner 为 eCPM 最高的广告位
     */
    public static class SelectionResult {
        /** eCPM 最高的竞胜广告位，无可用时为 null */
        public AdHandler winner;
        /** 所有参与竞价的候选（含未中选的），用于 show_compare 埋点。 */
        public final List<Candidate> candidates = new ArrayList<>();
    }

    /**
     * 在所有已就绪的缓存广告中进行竞价，选出 eCPM 最高的广告位。
     *
     * @return SelectionResult 包含 winner（无可用时为 null）及所有候选
     */
    public final SelectionResult selectWinner() {
        SelectionResult result = new SelectionResult();
        // Same readiness filter and strict greater-than rule as getBestReadyAd, so ties go to the
        // earlier-registered handler. Unlike countValidForLoad, shown placements still compete.
        double bestEcpm = -1;
        StringBuilder ids = new StringBuilder();
        synchronized (handlers) {
            for (AdHandler h : handlers) {
                AdLoadHolder holder = h.getLoadHolder();
                if (holder == null) continue;
                AdLoadResult loadResult = holder.getResult();
                if (loadResult == null) continue;
                MCMediationAdapter adapter = loadResult.getAdapter();
                if (adapter == null || !adapter.isAdReady()) continue;
                double ecpm = PriceUtil.getEcpm(loadResult.getAdInfo());
                ids.append(h.getPlacementId()).append("(eCPM=").append(ecpm).append(") ");
                Candidate c = new Candidate();
                c.handler = h;
                c.ecpm = ecpm;
                c.requestId = h.getRequestId();
                c.sourceId = h.getSourceId();
                result.candidates.add(c);
                if (ecpm > bestEcpm) {
                    bestEcpm = ecpm;
                    result.winner = h;
                }
            }
        }
        if (result.winner != null) {
            SdkLog.log(TAG, "getWinnerHandlerForShow: candidates=[" + ids.toString().trim()
                    + "], winner=" + result.winner.getPlacementId()
                    + ", eCPM=" + bestEcpm);
            return result;
        }
        SdkLog.log(TAG, "getWinnerHandlerForShow: no valid candidates");
        return result;
    }

    // ==================== 辅助方法 ====================

    /**
     * 超时兜底：poolLoading=true 超过 LOADING_TIMEOUT_MS（5 分钟）时强制重置。
     *
     * @return true 表示发生了重置
     */
    public boolean resetLoadingIfTimedOut() {
        if (!poolLoading.get()) return false;
        // elapsedRealtime keeps counting through device sleep and ignores wall-clock changes.
        // Example: a round started at 1,000,000 ms and checked at 1,300,001 ms has 300,001 >
        // 300,000 elapsed and is reset.
        long elapsed = SystemClock.elapsedRealtime() - loadStartMs;
        if (elapsed > LOADING_TIMEOUT_MS) {
            SdkLog.log(TAG, "!!! LOADING TIMEOUT: isPoolLoading stuck for " + elapsed + "ms, force reset"
                    + ". format=" + adFormat
                    + ", loadingPlacements=" + loadingPlacements.size()
                    + ", failedInCycle=" + failedPlacements.size()
                    + ", retryCount=" + retryCount);
            // All in-flight and failed bookkeeping is dropped, so later callbacks from those loads
            // find their ids already gone. The retry count and timer restart too.
            loadingPlacements.clear();
            failedPlacements.clear();
            poolLoading.set(false);
            replenishPending.set(false);
            resetRetryCount();
            return true;
        }
        return false;
    }

    /**
     * 重置失败状态（failedPlacements/retryCount），不改动 loadingPlacements/poolLoading 等标志位。
     */
    public void resetFailureState() {
        failedPlacements.clear();
        resetRetryCount();
    }

    public final void resetRetryCount() {
        retryCount = 0;
        cancelRetryTask();
    }

    public final void cancelRetryTask() {
        // cancel(false) does not interrupt a retry task that is already running; the field is
        // cleared only when a pending task was cancelled.
        if (retryFuture != null && !retryFuture.isDone()) {
            retryFuture.cancel(false);
            retryFuture = null;
        }
    }

    /**
     * 全部 handler 失败后拟定下次重试。
     * 延迟：15, 30, 45, 60, 120, 15, 30, 45, 60, 120（索引 0-9），
     * 即 2 轮 × 5 次 = 10 次。全部失败后停止，
     * 下次触发仅靠用户 load() 调用或 getIsReady()=false。
     */
    public final void scheduleRetry() {
        if (destroyed) return;

        // retryCount goes back to 0 only on a load success, beginLoadCycle, the timeout reset or
        // resetFailureState, so after ten timers only those paths reopen retrying.
        if (retryCount >= MAX_RETRY_ATTEMPTS) {
            SdkLog.log(TAG, "onAllLoadsFailed: already did " + MAX_RETRY_ROUNDS + " rounds (" + MAX_RETRY_ATTEMPTS + " attempts), stop. Next load only when user load() or isReady=false"
                    + ", format=" + adFormat);
            return;
        }

        // Worked example: retryCount=7 gives idx 2, delay 45 s, round 2, attempt 3. The count
        // rises before the timer is set, so the tenth call uses 9 and the eleventh stops above.
        int idx = retryCount % ATTEMPTS_PER_ROUND;
        int delay = RETRY_DELAYS_SEC[idx];
        int round = retryCount / ATTEMPTS_PER_ROUND + 1;
        int attemptInRound = idx + 1;
        retryCount++;

        SdkLog.log(TAG, "onAllLoadsFailed: scheduling retry round " + round
                + " attempt " + attemptInRound + ", after " + delay + "s"
                + " for format=" + adFormat);

        // Any earlier timer is cancelled first, so the new delay replaces a pending retry instead
        // of adding another one.
        cancelRetryTask();
        retryFuture = Scheduler.getInstance().schedule(() -> {
            // The destroyed and loading checks are repeated because the state may have changed
            // during the delay.
            if (destroyed) return;

            resetLoadingIfTimedOut();
            if (poolLoading.get()) {
                SdkLog.log(TAG, "retry timer fired but pool is loading, skip, format=" + adFormat);
                return;
            }

            SdkLog.log(TAG, "retry timer fired, round " + round + " attempt " + attemptInRound + ", format=" + adFormat);

            // 重试补充前刷新 handler
            SmartCacheManager mgr = SmartCacheManager.getInstance();
            mgr.refreshHandlers(adFormat);

            // The previous round's failures are cleared so those placements can be tried again by
            // this retry.
            failedPlacements.clear();

            // 重试补充：重新申请 smartRequestId
            renewSmartRequestId();
            sendReplenishLoadAgent();
            // Type 10 is logged as retry_after_fail. If every placement fails again with nothing
            // unshown and ready, onPlacementLoadFailed schedules the next delay.
            scheduleNextLoad(10);
        }, delay * 1000L);
    }

    /**
     * 重新生成 smartRequestId（即本轮 cacheId），并重置本轮的加载成功标记与 isReady 埋点标记。
     * smartRequestId 由 {@link PriceUtil#generateRequestId} 生成。
     */
    public void renewSmartRequestId() {
        // The success flag and the isReady report guard are reset together with the id, so both
        // refer to the round that the new id names.
        this.smartRequestId = PriceUtil.generateRequestId(SdkContext.getInstance().getRequestSeed());
        this.loadSucceeded = false;
        this.readyCheckPending.set(false);
        SdkLog.log(TAG, "renewSmartRequestId: " + this.smartRequestId + " for format=" + adFormat);
    }

    /**
     * Volatile so the retry task on the scheduler thread sees a destroy made on another thread.
     */
    public volatile boolean destroyed = false;

    // ==================== 加载类型文本 ====================

    public static String loadTypeName(int loadType) {
        // Maps the numeric trigger types passed to scheduleNextLoad to the names used in the
        // dispatch log; any other value prints as unknown(n).
        switch (loadType) {
            case 9: return "manual_load";
            case 10: return "retry_after_fail";
            case 11: return "isReady_replenish";
            case 12: return "show_close_replenish";
            default: return "unknown(" + loadType + ")";
        }
    }

    /**
     * 统计未展示过的就绪广告数（用于填充判断）
     */
    public final int countValidForLoad() {
        // Example: three handlers, two ready, one of those shown, gives 1. Shown ads are left out,
        // so a displayed placement counts as an empty slot to refill.
        int validCount = 0;
        synchronized (handlers) {
            for (AdHandler h : handlers) {
                String pid = h.getPlacementId();
                if (shownPlacements.contains(pid)) continue;

                AdLoadHolder holder = h.getLoadHolder();
                if (holder == null) continue;
                AdLoadResult result = holder.getResult();
                if (result == null) continue;
                MCMediationAdapter adapter = result.getAdapter();
                if (adapter != null && adapter.isAdReady()) {
                    validCount++;
                }
            }
        }
        return validCount;
    }

    /**
     * 统计所有就绪广告数
     */
    public int countReadyHandlers() {
        // Same readiness test without the shown filter, so it can exceed countValidForLoad. It
        // decides the direct-from-cache answer in onLoadRequested and feeds the reports.
        int readyCount = 0;
        synchronized (handlers) {
            for (AdHandler h : handlers) {
                AdLoadHolder holder = h.getLoadHolder();
                if (holder == null) continue;
                AdLoadResult result = holder.getResult();
                if (result == null) continue;
                MCMediationAdapter adapter = result.getAdapter();
                if (adapter != null && adapter.isAdReady()) {
                    readyCount++;
                }
            }
        }
        return readyCount;
    }

    /**
     * 检查是否有可用的广告位（未在加载、未失败，且没有未展示的就绪缓存）
     */
    public final boolean hasAvailableHandler() {
        // Uses the same exclusions as the dispatch loop in scheduleNextLoad, so true means a
        // dispatch would find at least one candidate if slots remain.
        synchronized (handlers) {
            for (AdHandler h : handlers) {
                String pid = h.getPlacementId();
                if (loadingPlacements.contains(pid)) continue;
                if (failedPlacements.contains(pid)) continue;
                // 有缓存且未被展示过，则不算可用（避免再发不必要请求）
                if (h.isReady(0) && !shownPlacements.contains(pid)) continue;
                return true;
            }
        }
        return false;
    }

    /**
     * 获取当前加载中广告数
     */
    public int getLoadingCount() {
        return loadingPlacements.size();
    }

    /**
     * 本轮加载是否仍在进行中。
     */
    public boolean isPoolLoading() {
        return poolLoading.get();
    }

    /**
     * 获取缓存池内 handler 总数
     */
    public int getHandlerCount() {
        return handlers.size();
    }

    // ==================== Agent 埋点 ====================

    public final JSONObject buildPlacementAbJson(AbConfig abConfig, String placementId) throws JSONException {
        // Only values above -1 are written, so the key is left out otherwise; a null config or a
        // placement with no entry yields just pl_id.
        JSONObject obj = new JSONObject();
        obj.put("pl_id", placementId);

        if (abConfig != null) {
            PlacementAbConfig plAb = abConfig.getPlacementAb(placementId);
            if (plAb != null) {
                if (plAb.getAbId() > -1) obj.put("ab_id", plAb.getAbId());
                if (plAb.getAbItemId() > -1) obj.put("ab_item_id", plAb.getAbItemId());
                if (plAb.getSegmentId() > -1) obj.put("seg_id", plAb.getSegmentId());
            }
        }
        return obj;
    }

    public final JSONArray buildPlacementAbArray() {
        JSONArray abArray = new JSONArray();
        // Errors are caught and logged, so a failed build returns the entries added so far instead
        // of breaking the report that asked for it.
        try {
            AbConfig abConfig = SdkContext.getInstance().getAbConfig();
            synchronized (handlers) {
                for (AdHandler h : handlers) {
                    abArray.put(buildPlacementAbJson(abConfig, h.getPlacementId()));
                }
            }
        } catch (Throwable e) {
            SdkLog.log(TAG, "buildPlacementAbArray error: " + e.getMessage());
        }
        return abArray;
    }

    public final JSONArray buildSingleAbArray(String placementId) {
        // Single-placement form used per candidate in the show compare report, with the same error
        // handling.
        JSONArray abArray = new JSONArray();
        try {
            AbConfig abConfig = SdkContext.getInstance().getAbConfig();
            abArray.put(buildPlacementAbJson(abConfig, placementId));
        } catch (Throwable e) {
            SdkLog.log(TAG, "buildSingleAbArray error: " + e.getMessage());
        }
        return abArray;
    }

    // ==================== getIsReady 埋点 cacheId=smartRequestId ====================

    public final void sendIsReadyAgent(boolean isReady, boolean isLoadFailed) {
        try {
            // One entry per handler; only ready ads carry eCPM, unit and mediation ids, while all
            // others get price 0 and is_ready 0.
            ArrayList<JSONObject> loadList = new ArrayList<>();
            synchronized (handlers) {
                for (AdHandler h : handlers) {
                    JSONObject e = new JSONObject();
                    e.put("pl_id", h.getPlacementId());
                    e.put("req_id", h.getRequestId());

                    AdLoadHolder holder = h.getLoadHolder();
                    if (holder != null) {
                        AdLoadResult result = holder.getResult();
                        if (result != null) {
                            MCMediationAdapter adapter = result.getAdapter();
                            if (adapter != null && adapter.isAdReady()) {
                                TrackingInfo trackingInfo = adapter.getTrackingInfo();
                                if (trackingInfo != null) {
                                    e.put("unit_id", trackingInfo.getUnitId());
                                    e.put("mediation_id", trackingInfo.getMediationId());
                                }
                                e.put("price", PriceUtil.getEcpm(result.getAdInfo()));
                                e.put("is_ready", 1);
                            } else {
                                e.put("price", 0);
                                e.put("is_ready", 0);
                            }
                        } else {
                            e.put("price", 0);
                            e.put("is_ready", 0);
                        }
                    } else {
                        e.put("price", 0);
                        e.put("is_ready", 0);
                    }
                    loadList.add(e);
                }
            }

            // Sorted by ascending price, so entries with price 0 come first and the highest price
            // ends up last.
            Collections.sort(loadList, (a, b) -> {
                double priceA = a.optDouble("price", 0);
                double priceB = b.optDouble("price", 0);
                return Double.compare(priceA, priceB);
            });

            JSONArray loadArray = new JSONArray();
            for (JSONObject obj : loadList) {
                loadArray.put(obj);
            }

            // Inside the try, so a failing report never changes the value that isReady() returns.
            AgentReporter.sendIsReady(adFormat, smartRequestId, isReady, loadArray.toString(), isLoadFailed, buildPlacementAbArray().toString());
        } catch (Throwable e) {
            SdkLog.log(TAG, "sendIsReadyAgent error: " + e.getMessage());
        }
    }

    // ==================== 本轮补充开始埋点 cacheId=smartRequestId ====================

    public final void sendReplenishLoadAgent() {
        try {
            // Reports the ready count at the start of the round, under the id that the caller has
            // just renewed.
            AgentReporter.sendReplenishLoad(
                    adFormat, smartRequestId,
                    2, countReadyHandlers(), false, null);
        } catch (Throwable e) {
            SdkLog.log(TAG, "sendReplenishLoadForFormatAgent error: " + e.getMessage());
        }
    }

    // ==================== 本轮加载完成埋点 cacheId=smartRequestId ====================

    public final void sendLoadFinishedAgent() {
        try {
            JSONArray successIdsArray = new JSONArray();
            JSONArray failedIdsArray = new JSONArray();
            synchronized (handlers) {
                for (AdHandler h : handlers) {
                    String pid = h.getPlacementId();
                    JSONObject obj = new JSONObject();
                    obj.put("pl_id", pid);
                    obj.put("req_id", h.getRequestId());
                    // A placement that failed this round is listed as failed even if it still
                    // holds an older ready ad. Others are listed as success only when ready, and
                    // placements that are neither appear in neither list.
                    if (failedPlacements.contains(pid)) {
                        failedIdsArray.put(obj);
                    } else {
                        AdLoadHolder holder = h.getLoadHolder();
                        if (holder != null) {
                            AdLoadResult result = holder.getResult();
                            if (result != null) {
                                MCMediationAdapter adapter = result.getAdapter();
                                if (adapter != null && adapter.isAdReady()) {
                                    successIdsArray.put(obj);
                                }
                            }
                        }
                    }
                }
            }
            AgentReporter.sendLoadFinished(adFormat, smartRequestId,
                    successIdsArray.toString(), failedIdsArray.toString(), buildPlacementAbArray().toString());
        } catch (Throwable e) {
            SdkLog.log(TAG, "sendLoadFinishedAgent error: " + e.getMessage());
        }
    }

    // ==================== 本轮加载失败埋点 cacheId=smartRequestId ====================

    public final void sendLoadFailedAgent() {
        try {
            JSONArray failedIdsArray = new JSONArray();
            synchronized (handlers) {
                for (AdHandler h : handlers) {
                    // Only registered handlers are walked, so a failed id whose handler has since
                    // been removed is not reported.
                    if (failedPlacements.contains(h.getPlacementId())) {
                        JSONObject obj = new JSONObject();
                        obj.put("pl_id", h.getPlacementId());
                        obj.put("req_id", h.getRequestId());
                        failedIdsArray.put(obj);
                    }
                }
            }
            AgentReporter.sendLoadFailed(adFormat, smartRequestId, failedIdsArray.toString(),
                    buildPlacementAbArray().toString());
        } catch (Throwable e) {
            SdkLog.log(TAG, "sendLoadFailedAgent error: " + e.getMessage());
        }
    }

    // ==================== 展示竞价对比埋点 ====================

    public final void sendShowCompareAgent(SelectionResult result) {
        try {
            if (result.winner == null || result.candidates.isEmpty()) return;
            // 取中选广告的 trackingId，无则用 placementId
            String winUnitId;
            AdLoadHolder holder = result.winner.getLoadHolder();
            // Each step tolerates a missing holder, result or adapter, and the placement id is
            // used whenever any of them is absent.
            AdLoadResult loadResult = holder != null ? holder.getResult() : null;
            TrackingInfo winTrackingInfo = (loadResult != null && loadResult.getAdapter() != null)
                    ? loadResult.getAdapter().getTrackingInfo() : null;
            winUnitId = winTrackingInfo != null ? winTrackingInfo.getTrackingId()
                    : result.winner.getPlacementId();

            // 本次展示流水 id：由中选广告的 sourceId、trackingId 与当前时间生成
            String showRequestId = PriceUtil.buildShowRequestId(result.winner.getSourceId(), winUnitId, System.currentTimeMillis());
            // All reports for one show share the same showRequestId, and isWin compares handler
            // references with the winner, so the winner and the losers of one show can be joined.
            // Price and request id come from the Candidate snapshot.
            for (Candidate c : result.candidates) {
                boolean isWin = c.handler == result.winner;
                AgentReporter.sendShowCompare(adFormat, showRequestId, c.sourceId, isWin, c.handler.getPlacementId(), c.requestId, c.ecpm, buildSingleAbArray(c.handler.getPlacementId()).toString());
            }
        } catch (Throwable e) {
            SdkLog.log(TAG, "sendShowCompareAgent error: " + e.getMessage());
        }
    }
}
