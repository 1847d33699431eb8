/* Stand-in for the game bridge's analytics interface: the methods the sample analytics implements. */
package com.drateno.bridge.interfaces;

public interface Yodo1AnalyticsInterface {
    String getStringParams(String key, String defaultValue);

    boolean getBoolParams(String key, boolean defaultValue);

    void onCustomEvent(String event);

    void onCustomEvent(String event, String jsonData);

    void login(String jsonData);

    void onCustomEventAppsflyer(String event, String jsonData);

    void generateInviteUrlWithLinkGenerator(String jsonData, String callGameObject, String callback);

    void logInviteAppsFlyerWithEventData(String jsonData, String callGameObject, String callback);

    void onRechargeRequest(String orderid, String iapId, double currencyAmount, String currencyType, double virtualCurrencyAmount);

    void onRechargeSuccess(String orderid, String iapId, double currencyAmount, String currencyType, double virtualCurrencyAmount);

    void onRechargeFail(String orderid, String iapId, double currencyAmount, String currencyType, double virtualCurrencyAmount);

    void validateInAppPurchase(String publicKey, String signature, String purchaseData, String price, String currency);
}
