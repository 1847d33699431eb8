/*
 * Stand-in for the ad network's SDK (its served version lacks the native-ad API; an ad service is
 * not rebuilt): only the members the adapter calls, plus where the network's inventory comes from.
 */
package com.fyber.inneractive.sdk.external;

public class InneractiveAdRequest {
    private final String spotId;

    public InneractiveAdRequest(String spotId) {
        this.spotId = spotId;
    }

    public String getSpotId() {
        return spotId;
    }

    /** The stand-in plays no sound, so the choice has nothing to act on. */
    public void setMuteVideo(boolean muteVideo) {
    }
}
