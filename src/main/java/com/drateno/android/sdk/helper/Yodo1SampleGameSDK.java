/*
 * Acts as a sample SDK whose calls mostly just log. share and showUserConsent open a two-button
 * dialog and send a fixed JSON reply to the named game object and callback through
 * Yodo1BridgeUtils.sendMessage. The consent, age and do-not-sell getters return constants that the
 * matching setters never change. The only state is the static activity field, which Activity
 * callbacks set on creation and clear on destruction. Application callbacks just log the
 * application, plus the config or trim level when one is given.
 */
package com.drateno.android.sdk.helper;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.drateno.bridge.api.Yodo1BridgeUtils;
import com.drateno.bridge.interfaces.Yodo1SDKInterface;

public class Yodo1SampleGameSDK implements Yodo1SDKInterface {

    /**
     * The most recently created Activity: set in onActivityCreated and cleared when that Activity
     * is destroyed. Null before the first one.
     */
    public static Activity activity;

    @Override
    public void initSDK(String appKey, String regionCode) {
        // Both initSDK overloads and initWithConfig only log, so calling them repeatedly or in any
        // order has no effect beyond the log line.
        Yodo1BridgeUtils.log("appKey:" + appKey + " regionCode:" + regionCode);
    }

    @Override
    public void initSDK(String appKey) {
        Yodo1BridgeUtils.log("appKey:" + appKey);
    }

    /**
     * Initializes the SDK with a JSON config.
     * @param jsonData SDK init config as json String
     */
    @Override
    public void initWithConfig(String jsonData) {
        Yodo1BridgeUtils.log("sdkInitConfigJson:" + jsonData);
    }

    /**
     * 分享接口
     * @param gameObject 回调的游戏对象
     * @param callbackListen 回调函数名
     * @param sdkShareParams 分享参数
     */
    @Override
    public void share( String gameObject, String callbackListen, String sdkShareParams) {
        // The replies are fixed. Success sends resulType 4001 with code 1 and failure sends code
        // 0, and both report snsType 1.
        SampleDialogCallback.showDialog("分享Api", "分享成功", (dialog, which) -> {
            // 分享成功回调
            String message = "{\"resulType\":4001,\"code\":1,\"snsType\":1}";
            Yodo1BridgeUtils.sendMessage(gameObject,callbackListen,message);
        }, "分享失败", (dialog, which) -> {
            // 分享失败回调
            String message = "{\"resulType\":4001,\"code\":0,\"snsType\":1}";
            Yodo1BridgeUtils.sendMessage(gameObject,callbackListen,message);
        });
    }

    @Override
    public void setDebug(boolean isDebug) {
        Yodo1BridgeUtils.log("isdebug:" + isDebug);
    }

    /**
     * 设置用户是否未达到同意年龄
     */
    @Override
    public void setTagForUnderAgeOfConsent(boolean ageInferior) {
        // Only logs the value, so getTagForUnderAgeOfConsent still returns true afterwards.
        Yodo1BridgeUtils.log("setTagForUnderAgeOfConsent:" + ageInferior);
    }

    /**
     * 获取用户是否未达到同意年龄
     */
    @Override
    public boolean getTagForUnderAgeOfConsent() {
        Yodo1BridgeUtils.log("getTagForUnderAgeOfConsent true return");
        // Returns the constant true, whatever value setTagForUnderAgeOfConsent last received.
        return true;
    }

    /**
     * 设置用户是否同意
     */
    @Override
    public void setUserConsent(boolean isConsent) {
        Yodo1BridgeUtils.log("setUserConsent isConsent:" + isConsent);
    }

    /**
     * 获取用户是否同意
     */
    @Override
    public boolean getUserConsent() {
        Yodo1BridgeUtils.log("getUserConsent false return");
        // Returns the constant false, even after setUserConsent(true).
        return false;
    }

    /**
     * 设置是否不能销售
     */
    @Override
    public void setDoNotSell(boolean notSell) {
        Yodo1BridgeUtils.log("setDoNotSell notSell:" + notSell);
    }

    /**
     * 获取不能销售的状态
     */
    @Override
    public boolean getDoNotSell() {
        Yodo1BridgeUtils.log("getDoNotSell false return");
        // Returns the constant false, independent of setDoNotSell.
        return false;
    }

    /**
     * 显示用户同意的年龄选择窗口
     *
     * @param callGameObject 回调的游戏对象
     * @param callback 回调函数名
     */
    @Override
    public void showUserConsent(String callGameObject, String callback) {
        // The 2-year button replies with age 2 and the 30-year button with age 30. Both replies
        // use resulType 8001 with accept true, so only the age tells them apart.
        SampleDialogCallback.showDialog("年龄选择", "2岁", (dialogInterface, i) -> {
            String response = "{\"resulType\":8001,\"age\":2,\"accept\":true}";
            Yodo1BridgeUtils.sendMessage(callGameObject, callback, response);
        }, "30岁", (dialogInterface, i) -> {
            String response = "{\"resulType\":8001,\"age\":30,\"accept\":true}";
            Yodo1BridgeUtils.sendMessage(callGameObject, callback, response);
        });
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // Overwrites any earlier Activity without a check. If two Activities are created in turn,
        // the field holds the second one.
        Yodo1SampleGameSDK.activity = activity;
        Yodo1BridgeUtils.log("onActivityCreated activity:" + activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Yodo1BridgeUtils.log("onActivityStarted activity:" + activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Yodo1BridgeUtils.log("onActivityResumed activity:" + activity);
    }

    @Override
    public void onActivityRestart(Activity activity) {
        Yodo1BridgeUtils.log("onActivityRestart activity:" + activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Yodo1BridgeUtils.log("onActivityPaused activity:" + activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Yodo1BridgeUtils.log("onActivityStopped activity:" + activity);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        Yodo1BridgeUtils.log("onActivityResult activity:" + activity);
    }

    @Override
    public void onActivityConfigurationChanged(Activity activity, Configuration configuration) {
        Yodo1BridgeUtils.log("onActivityConfigurationChanged activity:" + activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        Yodo1BridgeUtils.log("onActivitySaveInstanceState activity:" + activity);
    }

    @Override
    public void onActivityNewIntent(Activity activity, Intent intent) {
        Yodo1BridgeUtils.log("onActivityNewIntent activity:" + activity);
    }

    @Override
    public void onActivityRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        Yodo1BridgeUtils.log("onActivityRequestPermissionsResult activity:" + activity);
    }

    @Override
    public void onActivityBackPress(Activity activity) {
        Yodo1BridgeUtils.log("onActivityBackPress activity:" + activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The reference comparison keeps a newer Activity from being cleared by an older one's
        // destruction. With A created, then B, then A destroyed, the field stays B. If B is
        // destroyed instead, the field becomes null even though A is still alive.
        if (Yodo1SampleGameSDK.activity == activity) {
            Yodo1SampleGameSDK.activity = null;
        }
        Yodo1BridgeUtils.log("onActivityDestroyed activity:" + activity);
    }

    @Override
    public void onApplicationAttachBaseContext(Application application, Context base) {
        // Like the other Application callbacks below, this only logs, and the base Context is not
        // stored.
        Yodo1BridgeUtils.log("onApplicationAttachBaseContext application:" + application);
    }

    @Override
    public void onApplicationOnCreate(Application application) {
        Yodo1BridgeUtils.log("onApplicationOnCreate application:" + application);
    }

    @Override
    public void onApplicationConfigurationChanged(Application application, Configuration newConfig) {
        Yodo1BridgeUtils.log("onApplicationConfigurationChanged application:" + application + " config:" + newConfig);
    }

    @Override
    public void onApplicationOnLowMemory(Application application) {
        Yodo1BridgeUtils.log("onApplicationOnLowMemory application:" + application);
    }

    @Override
    public void onApplicationOnTerminate(Application application) {
        Yodo1BridgeUtils.log("onApplicationOnTerminate application:" + application);
    }

    @Override
    public void onApplicationOnTrimMemory(Application application, int level) {
        Yodo1BridgeUtils.log("onApplicationOnTrimMemory application:" + application + " level:" + level);
    }

    @Override
    public String getSDKVersion() {
        // Returns a constant string instead of a version read from anywhere else.
        return "00000000";
    }
}
