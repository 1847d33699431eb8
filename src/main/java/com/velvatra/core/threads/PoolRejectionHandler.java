/*
 * Handles tasks that a ThreadPoolExecutor refuses: it reports the pool name and the current queue
 * size, then hands the task to the Scheduler's core pool so the task can still run.
 */
package com.velvatra.core.threads;

import com.velvatra.core.reporting.AgentReporter;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public class PoolRejectionHandler implements RejectedExecutionHandler {

    public final String poolName;

    public PoolRejectionHandler(String poolName) {
        this.poolName = poolName;
    }

    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor ex) {
        // A null task is dropped without a report.
        if (r == null) {
            return;
        }
        // The report sits in its own try block, so a failure while reporting still lets the task
        // reach the core pool.
        try {
            AgentReporter.report(
                    "ThreadPool rejected: " + poolName,
                    "queueSize=" + ex.getQueue().size(),
                    "",
                    ""
            );
        } catch (Throwable ignore) {
        }
        // executeCore catches its own errors, so this handler does not throw back into the
        // refusing pool.
        Scheduler.getInstance().executeCore(r);
    }
}
