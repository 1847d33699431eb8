/*
 * Holds the settings for one pool: core and maximum thread counts, queue capacity, keep-alive time
 * in seconds and a priority. The constructor stores each value as given, with no range checks, so
 * a core size of 0 or less reaches callers unchanged and the getters return exactly what was
 * passed in.
 */
package com.velvatra.core.config;

/**
 * Server settings for one thread pool. A core size of 0 or less means "no settings".
 */
public class PoolSettings {

    private final int coreSize;
    private final int maxSize;
    private final int queueCapacity;
    private final long keepAliveSeconds;
    private final int priority;

    /**
     * Nothing compares the values with each other, so a maxSize below coreSize is kept as given.
     */
    public PoolSettings(int coreSize, int maxSize, int queueCapacity, long keepAliveSeconds, int priority) {
        this.coreSize = coreSize;
        this.maxSize = maxSize;
        this.queueCapacity = queueCapacity;
        this.keepAliveSeconds = keepAliveSeconds;
        this.priority = priority;
    }

    public int getCoreSize() {
        return coreSize;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public int getQueueCapacity() {
        return queueCapacity;
    }

    public long getKeepAliveSeconds() {
        return keepAliveSeconds;
    }

    public int getPriority() {
        return priority;
    }
}
