/*
 * Stand-in for the ad network's SDK (its served version lacks the native-ad API; an ad service is
 * not rebuilt): only the members the adapter calls, plus where the network's inventory comes from.
 */
package com.fyber.inneractive.sdk.external;

import java.util.HashMap;
import java.util.Map;

public final class InneractiveAdSpotManager {

    private static final InneractiveAdSpotManager INSTANCE = new InneractiveAdSpotManager();
    private final Map<String, NativeAdContent> inventory = new HashMap<>();

    public static InneractiveAdSpotManager get() {
        return INSTANCE;
    }

    public InneractiveAdSpot createSpot() {
        return new InneractiveAdSpot();
    }

    /** The network's side: the native ad it serves for a spot (null: an empty answer). */
    public void setInventory(String spotId, NativeAdContent content) {
        inventory.put(spotId, content);
    }

    boolean serves(String spotId) {
        return inventory.containsKey(spotId);
    }

    NativeAdContent contentFor(String spotId) {
        return inventory.get(spotId);
    }
}
