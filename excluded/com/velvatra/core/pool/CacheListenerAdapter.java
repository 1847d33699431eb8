/*
 * Forwards SmartCachePool events to the app listener that SmartCacheManager holds for each ad
 * format. Every event looks the listener up in manager.listeners when it fires, so a later load()
 * that replaces it, or a destroy() that removes it, changes who hears about it. Load events are
 * handed to SdkContext.post; display, click and hide events stop here.
 */
package com.velvatra.core.pool;

import com.velvatra.core.ad.AdError;
import com.velvatra.core.ad.SdkContext;
import com.velvatra.core.api.MCAdExListener;
import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCAdListener;
import com.velvatra.core.api.MCAdapterError;
import com.velvatra.core.api.MCError;
import com.velvatra.core.api.MCSmartCacheListener;

/** 将缓存池回调转发给该格式当前注册的上层监听器 */
public class CacheListenerAdapter implements MCSmartCacheListener {
    private final SmartCacheManager manager;

    public CacheListenerAdapter(SmartCacheManager manager) {
        this.manager = manager;
    }

    @Override
    public void onAdLoaded(MCAdFormat format, String adSource, MCAdInfo info) {
        MCAdListener pl = manager.listeners.get(format);
        if (pl != null) {
            SdkContext.getInstance().post(() -> pl.onAdLoaded(info));
        }
    }

    @Override
    public void onAdLoadFailed(MCAdFormat format, MCError error) {
        MCAdListener pl = manager.listeners.get(format);
        if (pl != null) {
            // The incoming MCError is not passed on; the listener always receives a fixed AdError
            // with the AD_LOAD_FAILED code.
            SdkContext.getInstance().post(() -> pl.onAdLoadFailed(
                    new AdError(MCAdapterError.AD_LOAD_FAILED.getCode(), "All handlers failed")));
        }
    }

    @Override
    public void onAdLoadFinished(MCAdFormat format) {
        MCAdListener pl = manager.listeners.get(format);
        // Only an MCAdExListener hears that a load round finished; a null lookup fails instanceof
        // and is skipped.
        if (pl instanceof MCAdExListener) {
            SdkContext.getInstance().post(() -> ((MCAdExListener) pl).onAdLoadFinished());
        }
    }

    @Override
    public void onAdDisplayed(MCAdFormat format, String customId, MCAdInfo info) { }

    @Override
    public void onAdClicked(MCAdFormat format, String customId, MCAdInfo info) { }

    @Override
    public void onAdHidden(MCAdFormat format, String customId, MCAdInfo info) { }
}
