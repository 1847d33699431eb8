/*
 * Stand-in for the ad network's SDK (its served version lacks the native-ad API; an ad service is
 * not rebuilt): only the members the adapter calls, plus where the network's inventory comes from.
 */
package com.fyber.inneractive.sdk.external;

public enum InneractiveErrorCode {
    NO_FILL(false),
    SDK_NOT_INITIALIZED(true);

    private final boolean metricable;

    InneractiveErrorCode(boolean metricable) {
        this.metricable = metricable;
    }

    /** Whether the network counts this error in its metrics. */
    public boolean getMetricable() {
        return metricable;
    }
}
