/*
 * Stand-in for the ad network's SDK (its served version lacks the native-ad API; an ad service is
 * not rebuilt): only the members the adapter calls, plus where the network's inventory comes from.
 */
package com.fyber.inneractive.sdk.external;

import android.content.Context;
import android.text.TextUtils;

public final class InneractiveAdManager {

    public enum FyberInitStatus { SUCCESSFULLY, INVALID_APP_ID }

    public interface OnFyberMarketplaceInitializedListener {
        void onFyberMarketplaceInitialized(FyberInitStatus status);
    }

    private static String appId;
    private static Boolean gdprConsent;

    private InneractiveAdManager() {
    }

    public static void initialize(Context context, String appId, OnFyberMarketplaceInitializedListener listener) {
        if (TextUtils.isEmpty(appId)) {
            listener.onFyberMarketplaceInitialized(FyberInitStatus.INVALID_APP_ID);
            return;
        }
        InneractiveAdManager.appId = appId;
        listener.onFyberMarketplaceInitialized(FyberInitStatus.SUCCESSFULLY);
    }

    public static boolean wasInitialized() {
        return appId != null;
    }

    public static String getVersion() {
        return "8.2.0-standin";
    }

    public static void setGdprConsent(boolean consent) {
        gdprConsent = consent;
    }

    public static Boolean getGdprConsent() {
        return gdprConsent;
    }
}
