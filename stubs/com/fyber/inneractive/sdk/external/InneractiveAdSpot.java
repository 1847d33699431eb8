/*
 * Stand-in for the ad network's SDK (its served version lacks the native-ad API; an ad service is
 * not rebuilt): only the members the adapter calls, plus where the network's inventory comes from.
 */
package com.fyber.inneractive.sdk.external;

/**
 * Answers requestAd at once, on the caller's thread, from InneractiveAdSpotManager's inventory,
 * unlike the real SDK, which fetches ads over the network and answers later.
 */
public class InneractiveAdSpot {

    public interface NativeAdRequestListener {
        void onInneractiveSuccessfulNativeAdRequest(InneractiveAdSpot adSpot, NativeAdContent nativeAdContent);

        void onInneractiveFailedAdRequest(InneractiveAdSpot adSpot, InneractiveErrorCode errorCode);
    }

    NativeAdUnitController unitController;
    private NativeAdRequestListener requestListener;
    private boolean destroyed;

    public void addUnitController(NativeAdUnitController controller) {
        this.unitController = controller;
    }

    public void setRequestListener(NativeAdRequestListener listener) {
        this.requestListener = listener;
    }

    public void requestAd(InneractiveAdRequest request) {
        if (destroyed || requestListener == null) {
            return;
        }
        if (!InneractiveAdManager.wasInitialized()) {
            requestListener.onInneractiveFailedAdRequest(this, InneractiveErrorCode.SDK_NOT_INITIALIZED);
            return;
        }
        if (!InneractiveAdSpotManager.get().serves(request.getSpotId())) {
            requestListener.onInneractiveFailedAdRequest(this, InneractiveErrorCode.NO_FILL);
            return;
        }
        NativeAdContent content = InneractiveAdSpotManager.get().contentFor(request.getSpotId());
        if (content != null) {
            content.attach(this);
        }
        requestListener.onInneractiveSuccessfulNativeAdRequest(this, content);
    }

    public void destroy() {
        destroyed = true;
        unitController = null;
        requestListener = null;
    }
}
