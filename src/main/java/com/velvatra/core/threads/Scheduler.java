/*
 * Owns the SDK's executors as one lazily created, process-wide instance and routes work to them
 * through small helpers, most of which return early on a null task. The pools are built once in
 * initPools from the default constants. applyConfigs later resizes the pools in place. When a new
 * queue capacity is requested for the network or io pool, it builds a replacement pool, moves the
 * queued tasks over and shuts the old pool down. The pool fields are volatile, so helpers on other
 * threads see a replacement at once. The network and io pools pass refused tasks to
 * PoolRejectionHandler, which forwards them to the core pool.
 */
package com.velvatra.core.threads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;

import com.velvatra.core.config.PoolSettings;
import com.velvatra.core.config.ThreadPoolConfigs;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Central holder of the SDK's thread pools (core, mediation, network, io, tracking, scheduler,
 * adapter) and of the main-thread handler.
 *
 * Pool sizes can be adjusted at runtime through applyConfigs(...); the network and io pools are
 * replaced by new ThreadPoolExecutor instances when their queue capacity changes.
 */
public class Scheduler {

    public static final String TAG = "MCThreadManager";

    // ------------------------------------------------------------
    // Defaults
    // ------------------------------------------------------------
    public static final int CORE_CORE = 1;
    public static final int CORE_QUEUE = 500;
    public static final int CORE_PRIORITY = 4;

    public static final int MED_CORE = 1;
    public static final int MED_MAX = 3;
    public static final int MED_QUEUE = 50;
    public static final long MED_KEEP_ALIVE_SECONDS = 60L;
    public static final int MED_PRIORITY = 4;

    public static final int NET_CORE = 2;
    public static final int NET_MAX = 4;
    public static final int NET_QUEUE = 100;
    public static final long NET_KEEP_ALIVE_SECONDS = 60L;
    public static final int NET_PRIORITY = 4;

    public static final int IO_CORE = 2;
    public static final int IO_MAX = 4;
    public static final int IO_QUEUE = 100;
    public static final long IO_KEEP_ALIVE_SECONDS = 60L;
    public static final int IO_PRIORITY = 4;

    /**
     * The tracking pool defaults to priority 2, below Thread.NORM_PRIORITY (5).
     */
    public static final int TRACKING_CORE = 1;
    public static final int TRACKING_MAX = 1;
    public static final long TRACKING_KEEP_ALIVE_SECONDS = 60L;
    public static final int TRACKING_PRIORITY = 2;

    public static final int SCHED_CORE = 1;
    public static final int SCHED_PRIORITY = 4;

    // Safe bounds
    public static final int MAX_CORE_THREADS = 10;
    /**
     * Upper limits applied to configured values: the core size is capped at 10, the maximum size
     * at 20, keep-alive at 300 seconds, and queue capacity at 500.
     */
    public static final int MAX_MAX_THREADS = 20;
    public static final long MAX_KEEP_ALIVE_SECONDS = 300L;
    public static final int MAX_QUEUE_CAPACITY = 500;

    // ------------------------------------------------------------
    // Singleton
    // ------------------------------------------------------------
    public static volatile Scheduler instance;

    /**
     * Double-checked locking. The volatile field makes sure a thread that skips the lock sees a
     * fully constructed Scheduler, and the second null check inside the lock stops two racing
     * threads from each building a set of pools.
     */
    public static Scheduler getInstance() {
        if (instance == null) {
            synchronized (Scheduler.class) {
                if (instance == null) {
                    instance = new Scheduler();
                }
            }
        }
        return instance;
    }

    // ------------------------------------------------------------
    // Pools
    // ------------------------------------------------------------
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The pool fields are volatile because the apply methods can swap the network and io pools
     * while other threads submit work. A submitting thread reads the field afresh on each call and
     * so reaches the current pool.
     */
    public volatile ScheduledThreadPoolExecutor corePool;
    public volatile ScheduledThreadPoolExecutor mediationPool;
    public volatile ThreadPoolExecutor networkPool;
    public volatile ThreadPoolExecutor ioPool;
    public volatile ThreadPoolExecutor trackingPool;

    // Extra scheduled pool for generic scheduler tasks (scheduleScheduler)
    public volatile ScheduledThreadPoolExecutor schedulerPool;

    // Dedicated single-thread adapter executor
    public volatile ScheduledExecutorService adapterPool;

    /**
     * Every pool exists as soon as the instance does, so the helpers do not need to check the pool
     * fields for null.
     */
    public Scheduler() {
        initPools();
    }

    /**
     * Returns the pool as it is now. A caller that keeps this reference keeps that pool. After
     * applyIoSettings replaces it, the old pool is shut down, and tasks submitted to it go through
     * its PoolRejectionHandler to the core pool.
     */
    public ExecutorService getIoPool() {
        return ioPool;
    }

    // ------------------------------------------------------------
    // Configuration
    // ------------------------------------------------------------
    public synchronized void applyConfigs(@Nullable ThreadPoolConfigs configs) {
        // A null config changes nothing. Each per-pool method then skips any section that is null
        // or has a core size of 0 or less. Being synchronized, two config updates never interleave
        // their resizes or replacements.
        if (configs == null) {
            return;
        }

        applyCoreSettings(configs.getCoreSettings());
        applyMediationSettings(configs.getMediationSettings());
        applyNetworkSettings(configs.getNetworkSettings());
        applyIoSettings(configs.getIoSettings());
        applyTrackingSettings(configs.getTrackingSettings());
        applySchedulerSettings(configs.getSchedulerSettings());
    }

// ------------------------------------------------------------
// Internals
// ------------------------------------------------------------

    public final void initPools() {
        // A ScheduledThreadPoolExecutor only runs with its core threads, so the core size
        // is kept at least 1 (see createScheduledPool).
        corePool = createScheduledPool("core", CORE_CORE, CORE_PRIORITY);
        // The mediation pool is a scheduled pool, so only its core size and priority are used.
        mediationPool = createScheduledPool("mediation", MED_CORE, MED_PRIORITY);

        // The network and io pools use bounded queues and PoolRejectionHandler. Their threads grow
        // past the core size only after the queue is full.
        networkPool = createPool("network", NET_CORE, NET_MAX, NET_QUEUE, NET_KEEP_ALIVE_SECONDS, NET_PRIORITY);

        ioPool = createPool("io", IO_CORE, IO_MAX, IO_QUEUE, IO_KEEP_ALIVE_SECONDS, IO_PRIORITY);

        // The five-argument createPool gives tracking an unbounded queue. A ThreadPoolExecutor
        // adds threads above the core size only when its queue refuses a task, so this pool runs
        // on core-size threads.
        trackingPool = createPool("tracking", TRACKING_CORE, TRACKING_MAX, TRACKING_KEEP_ALIVE_SECONDS, TRACKING_PRIORITY);

        // A separate scheduled pool, so tasks delayed through scheduleScheduler and
        // scheduleRepeating do not compete with core or mediation work.
        schedulerPool = createScheduledPool("scheduler", SCHED_CORE, SCHED_PRIORITY);

        // Single adapter thread, named "velvatra-adapter-1".
        adapterPool = Executors.newSingleThreadScheduledExecutor(
                new NamedThreadFactory("adapter", Thread.NORM_PRIORITY));
    }

    /**
     * A ScheduledThreadPoolExecutor never grows beyond its core size, so a core of 0 or less is
     * raised to 1 to keep at least one thread. The remove-on-cancel policy takes cancelled delayed
     * tasks out of the queue at once instead of leaving them queued until their delay ends.
     */
    public final ScheduledThreadPoolExecutor createScheduledPool(String prefix, int core, int priority) {
        ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(
                Math.max(1, core),
                new NamedThreadFactory(prefix, clampPriority(priority)));
        pool.setRemoveOnCancelPolicy(true);
        return pool;
    }

    /**
     * Sanitizes every argument before building the pool. For example, core 0, max 0, queue 0 and
     * keepAlive -5 become core 1, max 1, a queue of 1 and keepAlive 0. Max is raised to at least
     * the core size.
     */
    public final ThreadPoolExecutor createPool(
            String prefix,
            int core,
            int max,
            int queue,
            long keepAlive,
            int priority) {
        return new ThreadPoolExecutor(
                Math.max(1, core),
                Math.max(Math.max(1, core), max),
                Math.max(0L, keepAlive),
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(Math.max(1, queue)),
                new NamedThreadFactory(prefix, clampPriority(priority)),
                new PoolRejectionHandler(prefix)
        );
    }

    /**
     * Same sizing rules as the bounded variant, but with an unbounded LinkedBlockingQueue and the
     * ThreadPoolExecutor default rejection handler. Such a pool refuses tasks only after shutdown.
     */
    public final ThreadPoolExecutor createPool(
            String prefix,
            int core,
            int max,
            long keepAlive,
            int priority) {
        return new ThreadPoolExecutor(
                Math.max(1, core),
                Math.max(Math.max(1, core), max),
                Math.max(0L, keepAlive),
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                new NamedThreadFactory(prefix, clampPriority(priority)));
    }

    // ------------------------------------------------------------
    // Per-pool config application
    // ------------------------------------------------------------

    public final void applyCoreSettings(@Nullable PoolSettings settings) {
        applyScheduledSettings(corePool, settings, "core", CORE_PRIORITY);
    }

    public final void applyMediationSettings(@Nullable PoolSettings settings) {
        applyScheduledSettings(mediationPool, settings, "mediation", MED_PRIORITY);
    }

    public final void applyNetworkSettings(@Nullable PoolSettings settings) {
        // A missing section or a core size of 0 or less skips the whole update, including queue
        // capacity and priority.
        if (settings == null || settings.getCoreSize() <= 0) {
            return;
        }
        // A requested capacity of 800 becomes 500. A value of 0 or less becomes 0, which means
        // keep the current queue.
        int newQueue = settings.getQueueCapacity() > 0
                ? Math.min(MAX_QUEUE_CAPACITY, settings.getQueueCapacity())
                : 0;
        // The queue of a ThreadPoolExecutor cannot be resized, so a different capacity needs a new
        // pool. Asking for the capacity the pool already has, such as 100 for the default pool,
        // takes the in-place path instead.
        if (newQueue > 0 && newQueue != queueCapacity(networkPool)) {
            // Replace pool because queue size changed
            ThreadPoolExecutor existing = networkPool;
            // The field is assigned before the old pool is shut down, so new submissions go to the
            // replacement rather than being refused by the old pool.
            networkPool = replacePool(existing, "network", settings, NET_MAX, NET_KEEP_ALIVE_SECONDS, newQueue,
                    NET_PRIORITY);
            // By now the old queue has been drained into the new pool. Shutdown therefore only
            // lets tasks that are already running finish, then ends the old threads.
            existing.shutdown();
            return;
        }
        // Same queue capacity, or none requested: the existing pool is resized in place.
        applyPoolSettings(networkPool, settings, NET_MAX, NET_KEEP_ALIVE_SECONDS, "network", NET_PRIORITY);
    }

    public final void applyIoSettings(@Nullable PoolSettings settings) {
        if (settings == null || settings.getCoreSize() <= 0) {
            return;
        }
        int newQueue = settings.getQueueCapacity() > 0
                ? Math.min(MAX_QUEUE_CAPACITY, settings.getQueueCapacity())
                : 0;
        // Same replace-or-resize logic as the network pool, using the io defaults.
        if (newQueue > 0 && newQueue != queueCapacity(ioPool)) {
            ThreadPoolExecutor existing = ioPool;
            ioPool = replacePool(existing, "io", settings, IO_MAX, IO_KEEP_ALIVE_SECONDS, newQueue, IO_PRIORITY);
            existing.shutdown();
            return;
        }
        applyPoolSettings(ioPool, settings, IO_MAX, IO_KEEP_ALIVE_SECONDS, "io", IO_PRIORITY);
    }

    public final void applyTrackingSettings(@Nullable PoolSettings settings) {
        // The tracking queue stays unbounded; only sizing and priority are adjusted.
        applyPoolSettingsNoKeepAlive(trackingPool, settings, TRACKING_MAX, "tracking", TRACKING_PRIORITY);
    }

    public final void applySchedulerSettings(@Nullable PoolSettings settings) {
        applyScheduledSettings(schedulerPool, settings, "scheduler", SCHED_PRIORITY);
    }

    // ------------------------------------------------------------
    // Generic helpers
    // ------------------------------------------------------------

    public final void applyScheduledSettings(
            ScheduledThreadPoolExecutor pool,
            @Nullable PoolSettings settings,
            String prefix,
            int defaultPriority) {
        // Leaves the pool untouched when there is no section or when the core size is 0 or less.
        if (settings == null || settings.getCoreSize() <= 0) {
            return;
        }
        // Only the core size matters for a scheduled pool. A requested 15 becomes 10.
        int newCore = Math.min(MAX_CORE_THREADS, Math.max(1, settings.getCoreSize()));
        pool.setCorePoolSize(newCore);

        int priority = settings.getPriority() > 0 ? settings.getPriority() : defaultPriority;
        // A thread factory only affects threads created later. Existing threads keep their name
        // and priority. The new factory's counter starts again at 1, so a later thread can reuse a
        // name such as "velvatra-core-1".
        pool.setThreadFactory(new NamedThreadFactory(prefix, clampPriority(priority)));
    }

    public final void applyPoolSettings(
            ThreadPoolExecutor pool,
            @Nullable PoolSettings settings,
            int defaultMax,
            long defaultKeepAlive,
            String prefix,
            int defaultPriority) {

        if (settings == null || settings.getCoreSize() <= 0) {
            return;
        }

        // For example, core 15 with max 8 becomes core 10, then max is raised to 10. Max 0 falls
        // back to defaultMax, and max 30 is capped at 20.
        int newCore = Math.min(MAX_CORE_THREADS, Math.max(1, settings.getCoreSize()));
        int newMax = settings.getMaxSize() > 0
                ? Math.min(MAX_MAX_THREADS, settings.getMaxSize())
                : defaultMax;
        newMax = Math.max(newCore, newMax);

        // Keep-alive 0 or less falls back to the default. A value of 900 is capped at 300.
        long newKeep = settings.getKeepAliveSeconds() > 0
                ? Math.min(MAX_KEEP_ALIVE_SECONDS, settings.getKeepAliveSeconds())
                : defaultKeepAlive;

        // IMPORTANT:
        // ThreadPoolExecutor enforces corePoolSize <= maximumPoolSize.
        // When expanding, it's safer to raise max first, and then raise core.
        if (newMax >= pool.getMaximumPoolSize()) {
            // Growing from core 2, max 4 to core 6, max 8: setting the core to 6 while max is
            // still 4 would break the core-at-most-max rule.
            pool.setMaximumPoolSize(newMax);
            pool.setCorePoolSize(newCore);
        } else {
            // Shrinking from core 6, max 8 to core 1, max 2: max goes below the current core only
            // if the core is lowered first.
            pool.setCorePoolSize(newCore);
            pool.setMaximumPoolSize(newMax);
        }
        pool.setKeepAliveTime(Math.max(0L, newKeep), TimeUnit.SECONDS);

        int priority = settings.getPriority() > 0 ? settings.getPriority() : defaultPriority;
        pool.setThreadFactory(new NamedThreadFactory(prefix, clampPriority(priority)));
    }

    public final void applyPoolSettingsNoKeepAlive(
            ThreadPoolExecutor pool,
            @Nullable PoolSettings settings,
            int defaultMax,
            String prefix,
            int defaultPriority) {

        if (settings == null || settings.getCoreSize() <= 0) {
            return;
        }

        // Same core and max derivation as applyPoolSettings. Keep-alive is left as it is.
        int newCore = Math.min(MAX_CORE_THREADS, Math.max(1, settings.getCoreSize()));
        int newMax = settings.getMaxSize() > 0
                ? Math.min(MAX_MAX_THREADS, settings.getMaxSize())
                : defaultMax;
        newMax = Math.max(newCore, newMax);

        // Safe ordering to avoid transient core>max error.
        if (newMax >= pool.getMaximumPoolSize()) {
            pool.setMaximumPoolSize(newMax);
            pool.setCorePoolSize(newCore);
        } else {
            pool.setCorePoolSize(newCore);
            pool.setMaximumPoolSize(newMax);
        }

        int priority = settings.getPriority() > 0 ? settings.getPriority() : defaultPriority;
        pool.setThreadFactory(new NamedThreadFactory(prefix, clampPriority(priority)));
    }

    /**
     * Used only for the network and io pools, whose queues are bounded. Queued tasks plus free
     * room therefore give the fixed capacity, for example 30 queued plus 70 free makes 100.
     */
    public final int queueCapacity(ThreadPoolExecutor pool) {
        // queue remaining + size
        int remaining = pool.getQueue().remainingCapacity();
        return pool.getQueue().size() + remaining;
    }

    public final ThreadPoolExecutor replacePool(
            ThreadPoolExecutor oldPool,
            String prefix,
            PoolSettings settings,
            int defaultMax,
            long defaultKeepAlive,
            int newQueueCapacity,
            int defaultPriority) {

        // Derives the core size, maximum size, keep-alive and priority by the same rules as
        // applyPoolSettings. The old pool's current sizes are not consulted.
        int newCore = Math.min(MAX_CORE_THREADS, Math.max(1, settings.getCoreSize()));
        int newMax = settings.getMaxSize() > 0
                ? Math.min(MAX_MAX_THREADS, settings.getMaxSize())
                : defaultMax;
        newMax = Math.max(newCore, newMax);
        long newKeep = settings.getKeepAliveSeconds() > 0
                ? Math.min(MAX_KEEP_ALIVE_SECONDS, settings.getKeepAliveSeconds())
                : defaultKeepAlive;
        int priority = settings.getPriority() > 0 ? settings.getPriority() : defaultPriority;

        // migrate tasks
        ThreadPoolExecutor newPool = createPool(prefix, newCore, newMax, newQueueCapacity, newKeep, priority);

        // Drain pending tasks into new pool (best-effort; keeps ordering roughly)
        ArrayList<Runnable> pending = new ArrayList<>();
        // drainTo moves the waiting tasks in queue order. Tasks already running stay on the old
        // pool's threads.
        oldPool.getQueue().drainTo(pending);
        // With core 2, max 4 and a queue of 50, and assuming no worker takes a task during the
        // loop, draining 80 tasks starts 2 threads, queues 50, starts 2 more threads, and sends
        // the last 26 to PoolRejectionHandler, which passes them to the core pool.
        for (Runnable r : pending) {
            try {
                newPool.execute(r);
            } catch (Throwable ignore) {
            }
        }

        // The caller must publish this pool and shut the old one down. replacePool does neither.
        return newPool;
    }

    // ------------------------------------------------------------
    // Public helper APIs
    // ------------------------------------------------------------

    public boolean isMainThread() {
        // A thread without a Looper gets null from myLooper, so it is treated as off the main
        // thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public void postMain(@Nullable Runnable r) {
        if (r == null) {
            return;
        }
        mainHandler.post(r);
    }

    public void postMainDelayed(@Nullable Runnable r, long delayMs) {
        if (r == null) {
            return;
        }
        // A negative delay is posted with a delay of 0.
        mainHandler.postDelayed(r, Math.max(0L, delayMs));
    }

    public void removeMain(@Nullable Runnable r) {
        if (r == null) {
            return;
        }
        // Removes only pending posts of this exact Runnable instance. A run that has already
        // started is not affected.
        mainHandler.removeCallbacks(r);
    }

    /**
     * Values outside Thread.MIN_PRIORITY to Thread.MAX_PRIORITY (1 to 10) fall back to 5. For
     * example, 11 gives 5, while 3 stays 3.
     */
    public static int clampPriority(int priority) {
        if (priority < Thread.MIN_PRIORITY || priority > Thread.MAX_PRIORITY) {
            return Thread.NORM_PRIORITY;
        }
        return priority;
    }

    public void executeCore(@Nullable Runnable r) {
        if (r == null) {
            return;
        }
        try {
            // This is also the fallback target of PoolRejectionHandler. The core pool is a
            // ScheduledThreadPoolExecutor, whose queue has no bound, so it takes tasks until it is
            // shut down.
            corePool.execute(r);
        } catch (Throwable ignore) {
        }
    }

    public void cancelFuture(@Nullable ScheduledFuture<?> f) {
        if (f == null) {
            return;
        }
        if (!f.isCancelled()) {
            // Passing false lets a run that has already started finish. Only runs that have not
            // started are prevented.
            f.cancel(false);
        }
    }

    /**
     * Schedules a delayed job on the mediation pool.
     */
    public ScheduledFuture<?> scheduleMediation(@Nullable Runnable r, long delayMs) {
        // Returns null for a null task and for any scheduling error, such as a refusal after
        // shutdownAll, so callers must handle a null future.
        if (r == null) {
            return null;
        }
        try {
            return mediationPool.schedule(r, delayMs, TimeUnit.MILLISECONDS);
        } catch (Throwable ignore) {
            return null;
        }
    }

    public void executeMediation(@Nullable Runnable r) {
        if (r == null) {
            return;
        }
        try {
            mediationPool.execute(r);
        } catch (Throwable ignore) {
        }
    }

    public void executeNetwork(@Nullable Runnable r) {
        if (r == null) {
            return;
        }
        try {
            // A refusal from the network pool goes to PoolRejectionHandler rather than throwing.
            // The catch covers any other error from execute.
            networkPool.execute(r);
        } catch (Throwable ignore) {
        }
    }

    public void executeIo(@Nullable Runnable r) {
        if (r == null) {
            return;
        }
        try {
            ioPool.execute(r);
        } catch (Throwable ignore) {
        }
    }

    /**
     * Runs the task inline when called off the main thread; from the main thread it is
     * handed to the io pool.
     */
    public void runOffMainThread(@Nullable Runnable r) {
        if (r == null) {
            return;
        }
        // On the inline path the task runs on the caller's thread, and its exceptions reach the
        // caller. On the pool path, submission errors are swallowed.
        if (!isMainThread()) {
            r.run();
            return;
        }
        try {
            ioPool.execute(r);
        } catch (Throwable ignore) {
        }
    }

    public void executeTracking(@Nullable Runnable r) {
        if (r == null) {
            return;
        }
        try {
            // The tracking pool uses the default rejection handler, which throws after shutdown.
            // That exception is swallowed here.
            trackingPool.execute(r);
        } catch (Throwable ignore) {
        }
    }

    /**
     * Schedules a delayed job on the scheduler pool.
     */
    public ScheduledFuture<?> scheduleScheduler(@Nullable Runnable r, long delayMs) {
        if (r == null) {
            return null;
        }
        try {
            return schedulerPool.schedule(r, delayMs, TimeUnit.MILLISECONDS);
        } catch (Throwable ignore) {
            return null;
        }
    }

    public ScheduledFuture<?> scheduleRepeating(@Nullable Runnable r, long initialDelayMs, long periodMs) {
        if (r == null) {
            return null;
        }
        try {
            // A periodMs of 0 or less makes scheduleAtFixedRate throw IllegalArgumentException,
            // which is caught, so null comes back. If one run throws, the later runs are
            // suppressed.
            return schedulerPool.scheduleAtFixedRate(r, initialDelayMs, periodMs, TimeUnit.MILLISECONDS);
        } catch (Throwable ignore) {
            return null;
        }
    }

    // ------------------------------------------------------------
    // Dedicated executors
    // ------------------------------------------------------------

    /**
     * Runs the task on the single-thread adapter executor. When queueing is not forced and the
     * current thread is the adapter thread ("velvatra-adapter-1"), the task runs inline instead.
     */
    public void executeOnAdapter(@Nullable Runnable r, boolean forceQueue) {
        if (r == null) return;
        
        // Inside a ThreadTask the thread carries the task's name, so this check is false there and
        // the task is queued.
        if (!forceQueue && isThreadNamed("velvatra-adapter-")) {
            r.run();
            return;
        }
        // Not wrapped in a try block, so a refusal reaches the caller.
        adapterPool.execute(r);
    }

    public void executeAdapter(@Nullable Runnable r) {
        // Always queues, even when called from the adapter thread. The task then runs after the
        // current adapter task returns.
        executeOnAdapter(r, true);
    }

    public ScheduledFuture<?> scheduleAdapter(@Nullable Runnable r, long delayMs) {
        // Shares the single adapter thread with executeOnAdapter, so a delayed task that comes due
        // waits behind whatever is running there.
        return adapterPool.schedule(r, delayMs, TimeUnit.MILLISECONDS);
    }

    public boolean isMediationThread() {
        // Matches threads from the mediation factory, such as "velvatra-mediation-1". ThreadTask.run
        // renames its thread, so this is false inside such a task.
        return isThreadNamed("velvatra-mediation-");
    }

    public final boolean isThreadNamed(String token) {
        // A prefix match on the current thread's name. The trailing hyphen in the tokens limits
        // the match to names built by NamedThreadFactory, such as "velvatra-io-3".
        return Thread.currentThread().getName().startsWith(token);
    }

    /**
     * Already queued tasks still run. Later submissions to these pools are rejected, and the
     * execute helpers drop them; the adapter helpers pass the rejection to their caller. A throw
     * from one call skips the remaining shutdowns.
     */
    public void shutdownAll() {
        // Shuts the pools down in the order core, mediation, network, io, tracking, scheduler,
        // adapter. shutdown does not wait for running tasks to end.
        try {
            corePool.shutdown();
            mediationPool.shutdown();
            networkPool.shutdown();
            ioPool.shutdown();
            trackingPool.shutdown();
            schedulerPool.shutdown();
            adapterPool.shutdown();
        } catch (Throwable ignore) {
        }
    }

    // ------------------------------------------------------------
    // Debug monitoring
    // ------------------------------------------------------------

    public final void dumpStats() {
        try {
            // Climbs to the root thread group, so activeCount estimates the threads of the whole
            // process, not just this group.
            ThreadGroup group = Thread.currentThread().getThreadGroup();
            ThreadGroup parent;

            while ((parent = group.getParent()) != null) {
                group = parent;
            }

            StringBuilder sb = new StringBuilder();
            sb.append("Threads: ").append(group.activeCount()).append('\n');
            // Prints a fixed-width header whose columns match the row format in appendPoolInfo.
            sb.append(String.format("%-12s %4s %4s %5s %6s %4s",
                    "Pool", "Core", "Max", "Queue", "Active", "Pri"))
                    .append('\n');
            sb.append("-----------------------------------------------").append('\n');

            appendPoolInfo(sb, "core", corePool);
            appendPoolInfo(sb, "mediation", mediationPool);
            appendPoolInfo(sb, "network", networkPool);
            appendPoolInfo(sb, "io", ioPool);
            appendPoolInfo(sb, "tracking", trackingPool);
            appendPoolInfo(sb, "scheduler", schedulerPool);

            // Any failure while building the dump is caught and discarded.
            Log.w("velvatra_ThreadPool", sb.toString());
        } catch (Throwable t) {
        }
    }

    public static void appendPoolInfo(StringBuilder sb, String name, ThreadPoolExecutor pool) {
        int max = pool.getMaximumPoolSize();
        // A ScheduledThreadPoolExecutor reports Integer.MAX_VALUE as its maximum size, so the
        // core, mediation and scheduler rows show INF.
        String maxStr = (max == Integer.MAX_VALUE) ? "INF" : String.valueOf(max);

        sb.append(String.format("%-12s %4d %4s %5d %6d %4d",
                name,
                pool.getCorePoolSize(),
                maxStr,
                pool.getQueue().size(),
                pool.getActiveCount(),
                priorityOf(pool))).append('\n');
    }

    /**
     * Reads the priority from the pool's current factory. After an apply call this is the new
     * priority, even though threads created earlier still run at the old one. The value is -1 when
     * the pool is null or its factory is not a NamedThreadFactory.
     */
    public static int priorityOf(ThreadPoolExecutor pool) {
        if (pool == null) {
            return -1;
        }
        if (pool.getThreadFactory() instanceof NamedThreadFactory) {
            return ((NamedThreadFactory) pool.getThreadFactory()).getPriority();
        }
        return -1;
    }

    public final void logError(String message, Throwable t) {
    }
}
