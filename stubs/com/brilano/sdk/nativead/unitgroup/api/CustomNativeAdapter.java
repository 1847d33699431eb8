/*
 * Stand-in for the mediation host SDK that loads native-ad adapters (an ad service, not rebuilt):
 * only the members the adapter and its host's part call.
 */
package com.brilano.sdk.nativead.unitgroup.api;

import android.content.Context;

import com.brilano.sdk.core.api.ATCustomLoadListener;

import java.util.Map;

public abstract class CustomNativeAdapter {

    /** Set by the host before it asks for a load. */
    public ATCustomLoadListener mLoadListener;

    public abstract int baseOnAdapterBridgeVersion();

    public abstract String getNetworkPlacementId();

    public abstract void loadCustomNetworkAd(Context context, Map<String, Object> serverExtra, Map<String, Object> localExtra);

    public abstract String getNetworkSDKVersion();

    public abstract String getNetworkName();

    public abstract boolean setUserDataConsent(Context context, boolean isEUTraffic, boolean isConsent);

    public abstract void destory();

    public void notifyATLoadFail(String errorCode, String errorMsg) {
        if (mLoadListener != null) {
            mLoadListener.onAdLoadError(errorCode, errorMsg);
        }
    }
}
