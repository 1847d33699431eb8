/*
 * Stand-in for the ad network's SDK (its served version lacks the native-ad API; an ad service is
 * not rebuilt): only the members the adapter calls, plus where the network's inventory comes from.
 */
package com.fyber.inneractive.sdk.external;

public class InneractiveAdRequest {
    private final String spotId;
    private boolean muteVideo;

    public InneractiveAdRequest(String spotId) {
        this.spotId = spotId;
    }

    public String getSpotId() {
        return spotId;
    }

    public void setMuteVideo(boolean muteVideo) {
        this.muteVideo = muteVideo;
    }

    public boolean getMuteVideo() {
        return muteVideo;
    }
}
