/*
 * Forwards each Application lifecycle callback to two receivers: first to the object returned by
 * Yodo1BridgeUtils.gamesdk(), then to the Yodo1BridgeUtils static handler with the same name.
 * Every override calls super before either forward, so the framework's own handling finishes
 * before the bridge sees the event.
 */
package com.drateno.android.sdk;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.drateno.bridge.api.Yodo1BridgeUtils;

public class Yodo1Application1 extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so this is the earliest point where both
        // receivers get the application and its base Context.
        Yodo1BridgeUtils.gamesdk().onApplicationAttachBaseContext(this,base);
        Yodo1BridgeUtils.onApplicationAttachBaseContext(this,base);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        Yodo1BridgeUtils.gamesdk().onApplicationOnCreate(this);
        Yodo1BridgeUtils.onApplicationOnCreate(this);
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Yodo1BridgeUtils.gamesdk().onApplicationOnLowMemory(this);
        Yodo1BridgeUtils.onApplicationOnLowMemory(this);
    }
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // The trim level is passed through unchanged to both receivers.
        Yodo1BridgeUtils.gamesdk().onApplicationOnTrimMemory(this,level);
        Yodo1BridgeUtils.onApplicationOnTrimMemory(this,level);
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Yodo1BridgeUtils.gamesdk().onApplicationConfigurationChanged(this,newConfig);
        Yodo1BridgeUtils.onApplicationConfigurationChanged(this,newConfig);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Yodo1BridgeUtils.gamesdk().onApplicationOnTerminate(this);
        Yodo1BridgeUtils.onApplicationOnTerminate(this);
    }

}
