/*
 * A native adapter reads app_id and spot_id from the server extras and fails at once if either is
 * empty. Otherwise it initializes the Fyber SDK through FybInitManager with the application
 * context, and only after init succeeds does it create a FybAdNativeAd and load it. Load results
 * reach the base class through notifyATLoadFail or mLoadListener. Version, network name and
 * consent calls are delegated to FybInitManager.
 */
package com.brilano.sdk.mediation.adapters.fyb;

import android.content.Context;
import android.text.TextUtils;

import com.brilano.sdk.core.api.ATInitMediation;
import com.brilano.sdk.core.api.MediationInitCallback;
import com.brilano.sdk.nativead.unitgroup.api.CustomNativeAd;
import com.brilano.sdk.nativead.unitgroup.api.CustomNativeAdapter;

import java.util.Map;

public class FybAdapter extends CustomNativeAdapter {

    /**
     * Set at the start of loadCustomNetworkAd; getNetworkPlacementId returns null before that.
     */
    private String spotId;

    @Override
    public int baseOnAdapterBridgeVersion() {
        return FybInitManager.getInstance().getAdapterBridgeVersion();
    }
    @Override
    public String getNetworkPlacementId() {
        return spotId;
    }


    @Override
    public void loadCustomNetworkAd(final Context context, Map<String, Object> serverExtra, Map<String, Object> localExtra) {

        String appId = ATInitMediation.getStringFromMap(serverExtra, "app_id");
        spotId = ATInitMediation.getStringFromMap(serverExtra, "spot_id");
        // TextUtils.isEmpty treats both null and "" as empty, so a missing key fails here.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(spotId)) {
            notifyATLoadFail("", "Fyber app_id、spot_id could not be null.");
            return;
        }

        // The application context, not the caller's context, goes to both SDK init and the ad.
        final Context applicationContext = context.getApplicationContext();
        FybInitManager.getInstance().initSDK(applicationContext, serverExtra, new MediationInitCallback() {
            @Override
            public void onSuccess() {
                loadNativeAd(applicationContext, spotId);
            }

            @Override
            public void onFail(String error) {
                notifyATLoadFail("", "Fyber: " + error);
            }
        });


    }

    @Override
    public String getNetworkSDKVersion() {
        return FybInitManager.getInstance().getNetworkVersion();
    }

    @Override
    public String getNetworkName() {
        return FybInitManager.getInstance().getNetworkName();
    }


    @Override
    public boolean setUserDataConsent(Context context, boolean isEUTraffic, boolean isConsent) {
        return FybInitManager.getInstance().setUserDataConsent(context, isEUTraffic, isConsent);
    }


    /**
     * Nothing is released here; the loaded FybAdNativeAd holds the spot and content and has its
     * own destroy.
     */
    @Override
    public void destory() {

    }

    /**
     * Success reaches mLoadListener only when one is set; failures from the ad and exceptions
     * thrown while creating or starting it go to notifyATLoadFail.
     */
    private void loadNativeAd(Context context, final String spotId) {

        try {
            FybAdNativeAd.LoadCallbackListener loadCallback = new FybAdNativeAd.LoadCallbackListener() {
                @Override
                public void onFail(String errorCode, String errorMsg) {
                    notifyATLoadFail(errorCode, errorMsg);
                }

                @Override
                public void onSuccess(CustomNativeAd customNativeAd) {
                    if (mLoadListener != null) {
                        mLoadListener.onAdCacheLoaded(customNativeAd);
                    }
                }
            };

            FybAdNativeAd fybAdNativeAd = new FybAdNativeAd(context, spotId, loadCallback);
            fybAdNativeAd.loadAd();
        } catch (Exception e) {
            notifyATLoadFail("", "Fyber Exception: " + e.getMessage());
        }


    }
}
