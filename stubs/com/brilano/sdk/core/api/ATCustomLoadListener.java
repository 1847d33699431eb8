/*
 * Stand-in for the mediation host SDK that loads native-ad adapters (an ad service, not rebuilt):
 * only the members the adapter and its host's part call.
 */
package com.brilano.sdk.core.api;

import com.brilano.sdk.nativead.unitgroup.api.CustomNativeAd;

/** The host's side of an adapter's load. */
public interface ATCustomLoadListener {
    void onAdCacheLoaded(CustomNativeAd... ads);

    void onAdLoadError(String errorCode, String errorMsg);
}
