/*
 * Holds the single instance the adapter uses to start the network SDK, report its name and
 * versions, forward consent and add the creative id to network info.
 */
package com.brilano.sdk.mediation.adapters.fyb;

import android.content.Context;

import com.brilano.sdk.core.api.ATInitMediation;
import com.brilano.sdk.core.api.MediationInitCallback;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts the network SDK once and answers the adapter's questions about the network.
 */
public class FybInitManager {

    private static final int ADAPTER_BRIDGE_VERSION = 1;
    private static final FybInitManager INSTANCE = new FybInitManager();

    /**
     * Set only in the success branch of the initialize callback; volatile so a value written on
     * the callback's thread is seen by later calls.
     */
    private volatile boolean initialized;

    public static FybInitManager getInstance() {
        return INSTANCE;
    }

    /**
     * Starts the SDK with the server's app_id; after a success, later calls answer at once.
     */
    public synchronized void initSDK(Context context, Map<String, Object> serverExtra, MediationInitCallback callback) {
        if (initialized) {
            callback.onSuccess();
            return;
        }
        String appId = ATInitMediation.getStringFromMap(serverExtra, "app_id");
        // The callback may arrive after initSDK returns; a failed status leaves initialized false,
        // so the next call runs initialize again.
        InneractiveAdManager.initialize(context, appId, status -> {
            if (status == InneractiveAdManager.FyberInitStatus.SUCCESSFULLY) {
                initialized = true;
                callback.onSuccess();
            } else {
                callback.onFail(status.name());
            }
        });
    }

    public int getAdapterBridgeVersion() {
        return ADAPTER_BRIDGE_VERSION;
    }

    public String getNetworkVersion() {
        return InneractiveAdManager.getVersion();
    }

    public String getNetworkName() {
        return "Fyber";
    }

    /**
     * Consent is passed to the network for EU traffic only.
     */
    public boolean setUserDataConsent(Context context, boolean isEUTraffic, boolean isConsent) {
        if (isEUTraffic) {
            InneractiveAdManager.setGdprConsent(isConsent);
        }
        // Returns true in every case, including non-EU traffic where nothing is forwarded.
        return true;
    }

    public Map<String, Object> fillNetworkInfoMap(String creativeId, Map<String, Object> networkInfoMap) {
        // A non-null map is filled in place and returned, so the caller's own map gains the key;
        // null is replaced by a new HashMap. A null creativeId leaves the map unchanged.
        Map<String, Object> map = networkInfoMap != null ? networkInfoMap : new HashMap<>();
        if (creativeId != null) {
            map.put("creative_id", creativeId);
        }
        return map;
    }
}
