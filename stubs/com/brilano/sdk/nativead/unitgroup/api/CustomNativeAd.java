/*
 * Stand-in for the mediation host SDK that loads native-ad adapters (an ad service, not rebuilt):
 * only the members the adapter and its host's part call.
 */
package com.brilano.sdk.nativead.unitgroup.api;

import android.view.View;

import com.brilano.sdk.nativead.api.ATNativePrepareInfo;

import java.util.Map;

public abstract class CustomNativeAd {

    /** The host's side of a shown ad's events. */
    public interface EventListener {
        void onAdImpressed();

        void onAdClicked();

        void onAdVideoEnd();

        void onAdVideoPlayFail(String errorCode, String errorMsg);

        void onAdVideoProgress(int seconds);
    }

    protected String mAdSourceType;
    private EventListener eventListener;
    private String title;
    private String descriptionText;
    private String callToActionText;
    private Double starRating;
    private View adLogoView;
    private double videoDuration;
    private Map<String, Object> networkInfoMap;

    public void destroy() {
    }

    public View getAdMediaView(Object... object) {
        return null;
    }

    public void prepare(View rootView, ATNativePrepareInfo nativePrepareInfo) {
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void notifyAdImpression() {
        if (eventListener != null) eventListener.onAdImpressed();
    }

    public void notifyAdClicked() {
        if (eventListener != null) eventListener.onAdClicked();
    }

    public void notifyAdVideoEnd() {
        if (eventListener != null) eventListener.onAdVideoEnd();
    }

    public void notifyAdVideoVideoPlayFail(String errorCode, String errorMsg) {
        if (eventListener != null) eventListener.onAdVideoPlayFail(errorCode, errorMsg);
    }

    public void notifyAdVideoPlayProgress(int seconds) {
        if (eventListener != null) eventListener.onAdVideoProgress(seconds);
    }

    public String getAdSourceType() {
        return mAdSourceType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescriptionText() {
        return descriptionText;
    }

    public void setDescriptionText(String descriptionText) {
        this.descriptionText = descriptionText;
    }

    public String getCallToActionText() {
        return callToActionText;
    }

    public void setCallToActionText(String callToActionText) {
        this.callToActionText = callToActionText;
    }

    public Double getStarRating() {
        return starRating;
    }

    public void setStarRating(Double starRating) {
        this.starRating = starRating;
    }

    public View getAdLogoView() {
        return adLogoView;
    }

    public void setAdLogoView(View adLogoView) {
        this.adLogoView = adLogoView;
    }

    public double getVideoDuration() {
        return videoDuration;
    }

    public void setVideoDuration(double videoDuration) {
        this.videoDuration = videoDuration;
    }

    public Map<String, Object> getNetworkInfoMap() {
        return networkInfoMap;
    }

    public void setNetworkInfoMap(Map<String, Object> networkInfoMap) {
        this.networkInfoMap = networkInfoMap;
    }
}
