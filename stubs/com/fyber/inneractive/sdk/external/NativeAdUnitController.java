/*
 * Stand-in for the ad network's SDK (its served version lacks the native-ad API; an ad service is
 * not rebuilt): only the members the adapter calls, plus where the network's inventory comes from.
 */
package com.fyber.inneractive.sdk.external;

public class NativeAdUnitController {
    NativeAdEventsListenerWithImpressionData eventsListener;
    NativeAdVideoContentController videoController;

    public void setEventsListener(NativeAdEventsListenerWithImpressionData listener) {
        this.eventsListener = listener;
    }

    public void addContentController(NativeAdVideoContentController controller) {
        this.videoController = controller;
    }
}
