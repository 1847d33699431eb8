/*
 * Stand-in for the mediation host SDK that loads native-ad adapters (an ad service, not rebuilt):
 * only the members the adapter and its host's part call.
 */
package com.brilano.sdk.core.api;

public class ATSDKGlobalSetting {
    /** The app's mute choice for video ads; null when it made none. */
    public static Boolean isGlobalMute;
}
