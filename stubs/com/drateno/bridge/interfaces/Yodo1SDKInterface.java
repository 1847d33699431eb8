/* Stand-in for the game bridge's game SDK interface: the methods the sample game SDK implements. */
package com.drateno.bridge.interfaces;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

public interface Yodo1SDKInterface {
    void initSDK(String appKey, String regionCode);

    void initSDK(String appKey);

    void initWithConfig(String jsonData);

    void share(String gameObject, String callbackListen, String sdkShareParams);

    void setDebug(boolean isDebug);

    void setTagForUnderAgeOfConsent(boolean ageInferior);

    boolean getTagForUnderAgeOfConsent();

    void setUserConsent(boolean isConsent);

    boolean getUserConsent();

    void setDoNotSell(boolean notSell);

    boolean getDoNotSell();

    void showUserConsent(String callGameObject, String callback);

    void onActivityCreated(Activity activity, Bundle bundle);

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityRestart(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent);

    void onActivityConfigurationChanged(Activity activity, Configuration configuration);

    void onActivitySaveInstanceState(Activity activity, Bundle bundle);

    void onActivityNewIntent(Activity activity, Intent intent);

    void onActivityRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);

    void onActivityBackPress(Activity activity);

    void onActivityDestroyed(Activity activity);

    void onApplicationAttachBaseContext(Application application, Context base);

    void onApplicationOnCreate(Application application);

    void onApplicationConfigurationChanged(Application application, Configuration newConfig);

    void onApplicationOnLowMemory(Application application);

    void onApplicationOnTerminate(Application application);

    void onApplicationOnTrimMemory(Application application, int level);

    String getSDKVersion();
}
