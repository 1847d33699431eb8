/*
 * Stand-in for the game engine bridge. The engine behind it is not rebuilt: messages meant for
 * the engine are written to the Android log as one line each, where the engine's side is read.
 */
package com.drateno.bridge.api;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import com.drateno.android.sdk.helper.Yodo1SampleGameSDK;
import com.drateno.bridge.interfaces.Yodo1SDKInterface;

public final class Yodo1BridgeUtils {
    public static final String TAG = "Yodo1Bridge";
    public static final String ENGINE_TAG = "GameEngine";

    private static final Yodo1SDKInterface GAME_SDK = new Yodo1SampleGameSDK();

    private Yodo1BridgeUtils() {
    }

    public static Yodo1SDKInterface gamesdk() {
        return GAME_SDK;
    }

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    /** Delivers a reply to the engine: game object, callback name and JSON on one log line. */
    public static void sendMessage(String gameObject, String callbackName, String message) {
        Log.i(ENGINE_TAG, gameObject + "." + callbackName + " " + message);
    }

    public static void onApplicationAttachBaseContext(Application application, Context base) {
        log("bridge onApplicationAttachBaseContext");
    }

    public static void onApplicationOnCreate(Application application) {
        log("bridge onApplicationOnCreate");
    }

    public static void onApplicationOnLowMemory(Application application) {
        log("bridge onApplicationOnLowMemory");
    }

    public static void onApplicationOnTrimMemory(Application application, int level) {
        log("bridge onApplicationOnTrimMemory level:" + level);
    }

    public static void onApplicationConfigurationChanged(Application application, Configuration newConfig) {
        log("bridge onApplicationConfigurationChanged");
    }

    public static void onApplicationOnTerminate(Application application) {
        log("bridge onApplicationOnTerminate");
    }
}
