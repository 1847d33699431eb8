/*
 * Implements the analytics interface by writing each call's arguments to Yodo1BridgeUtils.log. The
 * two parameter getters return the caller's own default, so the result is fully decided by the
 * caller. The invite methods take a game object and callback name, but no message is ever sent to
 * them. No state is held, so calls can come in any order.
 */
package com.drateno.android.sdk.helper;

import com.drateno.bridge.api.Yodo1BridgeUtils;
import com.drateno.bridge.interfaces.Yodo1AnalyticsInterface;

public class Yodo1SampleAnalytics implements Yodo1AnalyticsInterface  {
    @Override
    public String getStringParams(String key, String defaultValue) {
        Yodo1BridgeUtils.log("key:" + key + "  defaultValue:" + defaultValue);
        // Returns defaultValue unchanged, like getBoolParams.
        return defaultValue;
    }

    @Override
    public boolean getBoolParams(String key, boolean defaultValue) {
        // The key only appears in the log. For example, getBoolParams("x", false) logs "key:x
        // defaultValue:false" and returns false.
        Yodo1BridgeUtils.log("key:" + key + "  defaultValue:" + defaultValue);
        return defaultValue;
    }

    @Override
    public void onCustomEvent(String event) {
        Yodo1BridgeUtils.log("onCustomEvent:" + event);
    }

    @Override
    public void onCustomEvent(String event, String jsonData) {
        // jsonData is concatenated as raw text and never parsed, so malformed JSON is logged as-is
        // without raising an error.
        Yodo1BridgeUtils.log("event:" + event +" jsonData:" + jsonData);
    }

    @Override
    public void login(String jsonData) {
        Yodo1BridgeUtils.log("login jsonData:" + jsonData);
    }


    /**
     * 使用 AppsFlyer 统计事件
     *
     * @param event    事件名称
     * @param jsonData 参数 : json String
     */
    @Override
    public void onCustomEventAppsflyer(String event, String jsonData) {
        Yodo1BridgeUtils.log("event:" + event + "  jsonData:" + jsonData);
    }

    /**
     * 使用 AppsFlyer 生成邀请网址
     *
     * @param jsonData : json String
     */
    @Override
    public void generateInviteUrlWithLinkGenerator(String jsonData, String callGameObject, String callback) {
        // The game object and callback name appear only in the log line. A game waiting on this
        // callback for an invite URL receives nothing.
        Yodo1BridgeUtils.log("generateInviteUrlWithLinkGenerator jsonData:" + jsonData + " gameObject:" + callGameObject + " callback:" + callback);
    }

    /**
     * 使用 AppsFlyer 记录邀请
     *
     * @param jsonData : json String
     */
    @Override
    public void logInviteAppsFlyerWithEventData(String jsonData, String callGameObject, String callback) {
        Yodo1BridgeUtils.log("logInviteAppsFlyerWithEventData jsonData:" + jsonData + " gameObject:" + callGameObject + " callback:" + callback);
    }

    /**
     * 统计充值请求事件
     */
    @Override
    public void onRechargeRequest(String orderid, String iapId, double currencyAmount, String currencyType, double virtualCurrencyAmount) {
        // Request, success and fail share one log format that differs only in its prefix. The
        // double amounts use Java's default string conversion, so 0.99 logs as "0.99" and 1 logs
        // as "1.0".
        Yodo1BridgeUtils.log("onRechargeRequest orderId:" + orderid + "  itemId:" + iapId + "  currencyAmount:" + currencyAmount + "  currencyType:" + currencyType + " virtualCurrencyAmount:" + virtualCurrencyAmount);
    }

    /**
     * 统计充值成功事件
     */
    @Override
    public void onRechargeSuccess(String orderid, String iapId, double currencyAmount, String currencyType, double virtualCurrencyAmount) {
        Yodo1BridgeUtils.log("onRechargeSuccess orderId:" + orderid + "  itemId:" + iapId + "  currencyAmount:" + currencyAmount + "  currencyType:" + currencyType + " virtualCurrencyAmount:" + virtualCurrencyAmount);
    }

    /**
     * 统计充值失败事件
     */
    @Override
    public void onRechargeFail(String orderid, String iapId, double currencyAmount, String currencyType, double virtualCurrencyAmount) {
        Yodo1BridgeUtils.log("onRechargeFail orderId:" + orderid + "  itemId:" + iapId + "  currencyAmount:" + currencyAmount + "  currencyType:" + currencyType + " virtualCurrencyAmount:" + virtualCurrencyAmount);
    }

    /**
     * 验证内购单据
     */
    @Override
    public void validateInAppPurchase(String publicKey, String signature, String purchaseData, String price, String currency) {
        // The five strings are only joined into one log line, and no check is performed on the
        // purchase.
        Yodo1BridgeUtils.log("validateInAppPurchase publicKey:" + publicKey + " signature:" + signature + "  purchaseData" + purchaseData + " price:" + price + "  currency:" + currency);
    }
}
