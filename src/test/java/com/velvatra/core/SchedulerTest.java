/*
 * Checks the Scheduler's thread pools: thread naming, delayed and repeating work, main-looper
 * posts, inline adapter execution, live reconfiguration, stats and rejection handling. It also
 * checks the task and thread-factory helpers. Each test gets a fresh Scheduler that @After shuts
 * down, except the rejection test, which uses the shared getInstance scheduler. Many tests park
 * pool threads on a CountDownLatch through awaitQuietly to hold a pool full, then release the
 * latch once the assertion that needed the full pool has run. threadOf turns any submit method
 * into the name of the thread that ran the work.
 */
package com.velvatra.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velvatra.core.config.PoolSettings;
import com.velvatra.core.config.ThreadPoolConfigs;
import com.velvatra.core.reporting.AgentReporter;
import com.velvatra.core.threads.MonitoredThreadPool;
import com.velvatra.core.threads.NamedThreadFactory;
import com.velvatra.core.threads.Scheduler;
import com.velvatra.core.threads.TaskListener;
import com.velvatra.core.threads.ThreadTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {

    private final Scheduler scheduler = new Scheduler();

    @After
    public void stop() {
        // Shuts down every pool of this instance. The adapter pool is also stopped at once, so
        // parked threads do not outlive the test.
        scheduler.shutdownAll();
        scheduler.adapterPool.shutdownNow();
    }

    /**
     * Waits at most 5 seconds for the name, so a pool that never runs the task fails the test
     * instead of hanging it.
     */
    private static String threadOf(Consumer<Runnable> submit) throws Exception {
        CompletableFuture<String> name = new CompletableFuture<>();
        submit.accept(() -> name.complete(Thread.currentThread().getName()));
        return name.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void eachPoolRunsWorkOnItsOwnNamedThreads() throws Exception {
        // Each pool names its threads velvatra-<pool>-<n>, and network and io are checked only by
        // prefix.
        assertEquals("velvatra-core-1", threadOf(scheduler::executeCore));
        assertEquals("velvatra-mediation-1", threadOf(scheduler::executeMediation));
        assertTrue(threadOf(scheduler::executeNetwork).startsWith("velvatra-network-"));
        assertTrue(threadOf(scheduler::executeIo).startsWith("velvatra-io-"));
        assertEquals("velvatra-tracking-1", threadOf(scheduler::executeTracking));
        assertEquals("velvatra-adapter-1", threadOf(scheduler::executeAdapter));
        assertEquals("velvatra-scheduler-1", threadOf(r -> scheduler.scheduleScheduler(r, 10)));
        CompletableFuture<Boolean> onMediation = new CompletableFuture<>();
        // isMediationThread is true inside a mediation task and false on the test thread, which
        // also carries no velvatra- name.
        scheduler.executeMediation(() -> onMediation.complete(scheduler.isMediationThread()));
        assertTrue(onMediation.get(5, TimeUnit.SECONDS));
        assertFalse(scheduler.isMediationThread());
        assertFalse(scheduler.isThreadNamed("velvatra-"));
    }

    @Test
    public void delayedAndRepeatingWorkCanBeCancelled() throws Exception {
        CountDownLatch three = new CountDownLatch(3);
        // The task starts at once with a 10 ms period, and three runs prove it repeats before it
        // is cancelled.
        ScheduledFuture<?> repeating = scheduler.scheduleRepeating(three::countDown, 0, 10);
        assertTrue(three.await(5, TimeUnit.SECONDS));
        scheduler.cancelFuture(repeating);
        assertTrue(repeating.isCancelled());
        AtomicInteger ran = new AtomicInteger();
        // A delayed mediation task cancelled before its 60 s delay leaves nothing in the mediation
        // queue and never runs. A null task gives a null future.
        ScheduledFuture<?> delayed = scheduler.scheduleMediation(ran::incrementAndGet, 60_000);
        scheduler.cancelFuture(delayed);
        assertEquals(0, scheduler.mediationPool.getQueue().size());
        assertNull(scheduler.scheduleMediation(null, 10));
        assertEquals(0, ran.get());
    }

    @Test
    public void mainThreadPostsRunOnTheLooperAndCanBeRemoved() {
        List<String> ran = new ArrayList<>();
        Runnable kept = () -> ran.add("kept");
        Runnable removed = () -> ran.add("removed");
        // The delayed post is removed before its 1,000 ms pass, so idling the main looper for 2 s
        // runs only the plain post. Under Robolectric the test thread is the main thread.
        scheduler.postMain(kept);
        scheduler.postMainDelayed(removed, 1000);
        scheduler.removeMain(removed);
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(List.of("kept"), ran);
        assertTrue(scheduler.isMainThread());
    }

    @Test
    public void adapterWorkRunsInlineOnlyWhenAlreadyOnTheAdapterThread() throws Exception {
        CompletableFuture<String> inner = new CompletableFuture<>();
        CompletableFuture<Boolean> innerRanInline = new CompletableFuture<>();
        // Called from an adapter-pool thread, executeOnAdapter runs the work inline, so the marker
        // is already 1 when the call returns.
        scheduler.executeAdapter(() -> {
            AtomicInteger marker = new AtomicInteger();
            scheduler.executeOnAdapter(marker::incrementAndGet, false);
            innerRanInline.complete(marker.get() == 1);
            inner.complete(Thread.currentThread().getName());
        });
        assertTrue(innerRanInline.get(5, TimeUnit.SECONDS));
        assertEquals("velvatra-adapter-1", inner.get());
        AtomicInteger queued = new AtomicInteger();
        CountDownLatch done = new CountDownLatch(1);
        // Called from the test thread, the same method queues the work to the adapter pool
        // instead.
        scheduler.executeOnAdapter(() -> { queued.incrementAndGet(); done.countDown(); }, false);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void applyConfigsResizesPoolsAndKeepsQueuedWorkWhenTheQueueIsSwapped() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch queuedRan = new CountDownLatch(3);
        // NET_CORE blocked tasks fill the network pool's core threads, so the next three wait in
        // its queue.
        for (int i = 0; i < Scheduler.NET_CORE; i++) {
            scheduler.executeNetwork(() -> awaitQuietly(release));
        }
        for (int i = 0; i < 3; i++) {
            scheduler.executeNetwork(queuedRan::countDown);
        }
        ThreadPoolExecutor old = scheduler.networkPool;
        assertEquals(3, old.getQueue().size());
        // Going by the assertions, the first settings apply to the core pool, the third to network
        // and the fifth to tracking. A null leaves its pool unchanged.
        scheduler.applyConfigs(new ThreadPoolConfigs(
                new PoolSettings(25, 0, 0, 0, 7), null,
                new PoolSettings(3, 30, 800, 900, 0), null,
                new PoolSettings(2, 1, 0, 0, 0), null));
        // With a new queue capacity the network pool is a new instance. The requested max of 30
        // becomes 20, the keep-alive of 800 becomes 300 seconds, and the queue of 900 becomes 500,
        // while the old pool is shut down.
        assertNotEquals(old, scheduler.networkPool);
        assertEquals(3, scheduler.networkPool.getCorePoolSize());
        assertEquals(20, scheduler.networkPool.getMaximumPoolSize());
        assertEquals(300, scheduler.networkPool.getKeepAliveTime(TimeUnit.SECONDS));
        assertEquals(500, scheduler.queueCapacity(scheduler.networkPool));
        assertTrue(old.isShutdown());
        // The three queued tasks still run while the original workers are blocked, so the queued
        // work moved to the new pool.
        assertTrue(queuedRan.await(5, TimeUnit.SECONDS));
        release.countDown();
        // Core size 25 is held at 10 with priority 7. Tracking's max of 1 is raised to its core
        // size of 2, and io reports priority 4.
        assertEquals(10, scheduler.corePool.getCorePoolSize());
        assertEquals(7, Scheduler.priorityOf(scheduler.corePool));
        assertEquals(2, scheduler.trackingPool.getMaximumPoolSize());
        assertEquals(4, Scheduler.priorityOf(scheduler.ioPool));

        ThreadPoolExecutor io = scheduler.ioPool;
        // Settings with no new queue size resize the io pool in place. Priority 11 is outside the
        // thread range and falls back to NORM_PRIORITY.
        scheduler.applyConfigs(new ThreadPoolConfigs(null, null, null, new PoolSettings(3, 0, 100, 0, 11), null, null));
        assertEquals(io, scheduler.ioPool);
        assertEquals(3, io.getCorePoolSize());
        assertEquals(Thread.NORM_PRIORITY, Scheduler.priorityOf(io));
    }

    @Test
    public void statsAreDumpedAndShutdownStopsNewWork() {
        // The stats dump is logged under velvatra_ThreadPool, names the mediation pool, and
        // includes INF among its values.
        scheduler.dumpStats();
        String stats = ShadowLog.getLogsForTag("velvatra_ThreadPool").get(0).msg;
        assertTrue(stats, stats.contains("mediation") && stats.contains("INF"));
        scheduler.shutdownAll();
        assertTrue(scheduler.corePool.isShutdown() && scheduler.ioPool.isShutdown());
        // Submitting to a shut-down pool returns without throwing.
        scheduler.executeCore(() -> { });
    }

    @Test
    public void aTaskRejectedByAFullIoPoolIsReportedAndRunsOnTheCorePool() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // 4 + IO_QUEUE blocked tasks fill the shared io pool, so the next submission is rejected.
        // It is reported with queueSize=100 and runs on the core pool's first thread.
        for (int i = 0; i < 4 + Scheduler.IO_QUEUE; i++) {
            Scheduler.getInstance().executeIo(() -> awaitQuietly(release));
        }
        String rerouted = threadOf(Scheduler.getInstance()::executeIo);
        release.countDown();
        assertEquals("velvatra-core-1", rerouted);
        assertTrue(ShadowLog.getLogsForTag(AgentReporter.TAG).get(0).msg.startsWith("ThreadPool rejected: io | queueSize=100"));
    }

    @Test
    public void monitoredPoolReportsAFullQueue() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // This pool has one thread and a queue of one. The first task blocks the thread and the
        // second fills the queue, which checkQueueSaturation reports with empty trailing fields.
        MonitoredThreadPool pool = new MonitoredThreadPool(1, 1, 0, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(1), new NamedThreadFactory("monitored", 5), new ThreadPoolExecutor.AbortPolicy());
        pool.execute(() -> awaitQuietly(release));
        pool.execute(() -> { });
        pool.checkQueueSaturation("now");
        release.countDown();
        assertEquals("thread pool size max | size = 1 queueCapacity = 1 |  | ",
                ShadowLog.getLogsForTag(AgentReporter.TAG).get(0).msg);
        pool.shutdown();
    }

    @Test
    public void threadTaskRunsUnderItsNameAndTellsItsListener() throws Exception {
        List<String> events = new ArrayList<>();
        // While execute runs, the worker thread carries the task's name. The listener sees start
        // before and end after, and the thread's own name is restored.
        ThreadTask task = new ThreadTask() {
            @Override
            public void execute() {
                events.add("execute on " + Thread.currentThread().getName());
            }
        };
        task.setThreadName("velvatra-task");
        task.setListener(new TaskListener() {
            @Override
            public void onTaskStart(ThreadTask t) {
                events.add("start");
            }

            @Override
            public void onTaskEnd(ThreadTask t) {
                events.add("end");
            }
        });
        Thread thread = new Thread(task, "worker");
        thread.start();
        thread.join();
        assertEquals(List.of("start", "execute on velvatra-task", "end"), events);
        assertEquals("worker", thread.getName());
        // NamedThreadFactory prefixes velvatra-, numbers threads from 1, applies the given
        // priority and makes daemon threads. DefaultThreadFactory makes non-daemon threads.
        Thread named = new NamedThreadFactory("io", 3).newThread(() -> { });
        assertEquals("velvatra-io-1", named.getName());
        assertEquals(3, named.getPriority());
        assertTrue(named.isDaemon());
        assertFalse(new com.velvatra.core.threads.DefaultThreadFactory().newThread(() -> { }).isDaemon());
    }

    private static void awaitQuietly(CountDownLatch latch) {
        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException ignore) {
        }
    }
}
