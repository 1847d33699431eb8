/*
 * Stand-in for the mediation host SDK that loads native-ad adapters (an ad service, not rebuilt):
 * only the members the adapter and its host's part call.
 */
package com.brilano.sdk.core.api;

public interface MediationInitCallback {
    void onSuccess();

    void onFail(String error);
}
