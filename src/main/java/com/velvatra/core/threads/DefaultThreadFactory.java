package com.velvatra.core.threads;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Default ThreadFactory implementation that creates new threads with the default name and priority.
 */
public class DefaultThreadFactory implements ThreadFactory {

    /**
     * Creates a new thread with the default thread factory.
     *
     * @param runnable the runnable task to be executed by the thread
     * @return the newly created thread
     */
    public final Thread newThreadDefault(Runnable runnable) {
        // Each call builds a new default factory, so every thread gets a new pool number, such as
        // "pool-3-thread-1". The threads are non-daemon with normal priority.
        return Executors.defaultThreadFactory().newThread(runnable);
    }

    /**
     * Creates a new thread with the default thread factory.
     *
     * @param runnable the runnable task to be executed by the thread
     * @return the newly created thread
     */
    @Override
    public Thread newThread(Runnable runnable) {
        // Same behaviour as newThreadDefault: a new default factory on every call.
        return Executors.defaultThreadFactory().newThread(runnable);
    }
}
