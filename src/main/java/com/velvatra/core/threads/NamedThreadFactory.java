package com.velvatra.core.threads;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names threads "velvatra-<prefix>-N" with N counting from 1. Every thread is a daemon, so pool
 * threads never keep the process alive.
 */
public class NamedThreadFactory implements ThreadFactory {

    public final String namePrefix;
    public final int priority;
    public final AtomicInteger threadCounter = new AtomicInteger(1);

    public NamedThreadFactory(String prefix, int priority) {
        this.namePrefix = "velvatra-" + prefix + "-";
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    @Override
    public Thread newThread(Runnable r) {
        // For example, prefix "io" gives "velvatra-io-1", then "velvatra-io-2". isMediationThread
        // depends on this format.
        Thread thread = new Thread(r, namePrefix + threadCounter.getAndIncrement());
        thread.setPriority(priority);
        if (!thread.isDaemon()) {
            thread.setDaemon(true);
        }
        return thread;
    }
}
