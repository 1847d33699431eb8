/*
 * Bundles optional settings for six pools (core, mediation, network, io, tracking and scheduler)
 * into one immutable object. Each constructor argument is stored in a field and returned by the
 * getter with the same pool name, with no copying or checks.
 */
package com.velvatra.core.config;

import androidx.annotation.Nullable;

/**
 * Per-pool settings that Scheduler.applyConfigs reads; a null entry leaves that pool as it is.
 */
public class ThreadPoolConfigs {

    @Nullable private final PoolSettings coreSettings;
    @Nullable private final PoolSettings mediationSettings;
    @Nullable private final PoolSettings networkSettings;
    @Nullable private final PoolSettings ioSettings;
    @Nullable private final PoolSettings trackingSettings;
    @Nullable private final PoolSettings schedulerSettings;

    /**
     * All six parameters share one type and are matched only by position, so swapping two still
     * compiles but gives one pool the other's settings; any of them may be null.
     */
    public ThreadPoolConfigs(@Nullable PoolSettings coreSettings, @Nullable PoolSettings mediationSettings,
                             @Nullable PoolSettings networkSettings, @Nullable PoolSettings ioSettings,
                             @Nullable PoolSettings trackingSettings, @Nullable PoolSettings schedulerSettings) {
        this.coreSettings = coreSettings;
        this.mediationSettings = mediationSettings;
        this.networkSettings = networkSettings;
        this.ioSettings = ioSettings;
        this.trackingSettings = trackingSettings;
        this.schedulerSettings = schedulerSettings;
    }

    /**
     * A non-null result can still carry a core size of 0 or less, which is the other way
     * PoolSettings marks absent settings, so a null check alone does not show that the pool will
     * change.
     */
    @Nullable
    public PoolSettings getCoreSettings() {
        return coreSettings;
    }

    @Nullable
    public PoolSettings getMediationSettings() {
        return mediationSettings;
    }

    @Nullable
    public PoolSettings getNetworkSettings() {
        return networkSettings;
    }

    @Nullable
    public PoolSettings getIoSettings() {
        return ioSettings;
    }

    @Nullable
    public PoolSettings getTrackingSettings() {
        return trackingSettings;
    }

    @Nullable
    public PoolSettings getSchedulerSettings() {
        return schedulerSettings;
    }
}
