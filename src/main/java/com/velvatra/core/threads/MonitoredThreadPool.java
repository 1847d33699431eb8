/*
 * Extends ThreadPoolExecutor with a queue saturation check that reports through AgentReporter when
 * the work queue has no room left. The constructor passes its arguments straight to
 * ThreadPoolExecutor. The check runs after each task finishes and once more when the pool
 * terminates. beforeExecute adds nothing to the base class behavior.
 */
package com.velvatra.core.threads;

import com.velvatra.core.reporting.AgentReporter;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MonitoredThreadPool extends ThreadPoolExecutor {

    public static final String MONITOR_TAG = "Thread Pool Monitoring";

    public MonitoredThreadPool(
            int corePoolSize,
            int maximumPoolSize,
            long keepAliveTime,
            TimeUnit unit,
            BlockingQueue<Runnable> workQueue,
            ThreadFactory threadFactory,
            RejectedExecutionHandler rejectedExecutionHandler
    ) {
        super(
                corePoolSize,
                maximumPoolSize,
                keepAliveTime,
                unit,
                workQueue,
                threadFactory,
                rejectedExecutionHandler
        );
    }

    /**
     * Compares how many tasks wait in the queue with the queue's total capacity. A bounded queue
     * that reports is full, so a further submission that also finds every allowed thread busy goes
     * to the rejection handler.
     */
    public final void checkQueueSaturation(String action) {
        BlockingQueue<?> queue = getQueue();
        int remaining = queue.remainingCapacity();
        // Capacity is current size plus remaining room. For example, 3 queued plus 7 free gives a
        // capacity of 10. A queue without bounds reports Integer.MAX_VALUE as its room.
        int queueCapacity = remaining == Integer.MAX_VALUE ? remaining : queue.size() + remaining;
        int queueSize = queue.size();
        // For an unbounded queue the capacity stays Integer.MAX_VALUE, which the size does not
        // reach in practice, so such a pool does not report.
        if (queueSize >= queueCapacity) {
            AgentReporter.report(
                    "thread pool size max",
                    "size = " + queueSize + " queueCapacity = " + queueCapacity,
                    "",
                    ""
            );
        }
    }

    @Override
    public void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        // Runs on the worker thread that has just finished r, after the base hook, so the queue is
        // checked before that worker takes its next task.
        checkQueueSaturation("Task Completion");
    }

    @Override
    public void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
    }

    @Override
    public void terminated() {
        super.terminated();
        // Called once the pool has fully terminated, after the base hook.
        checkQueueSaturation("Thread Pool Termination");
    }

}
