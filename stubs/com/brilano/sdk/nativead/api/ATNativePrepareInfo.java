/*
 * Stand-in for the mediation host SDK that loads native-ad adapters (an ad service, not rebuilt):
 * only the members the adapter and its host's part call.
 */
package com.brilano.sdk.nativead.api;

import android.view.View;

/** The host's views that an ad registers in prepare. */
public class ATNativePrepareInfo {
    private View titleView;
    private View descView;
    private View ctaView;
    private View iconView;

    public View getTitleView() {
        return titleView;
    }

    public void setTitleView(View titleView) {
        this.titleView = titleView;
    }

    public View getDescView() {
        return descView;
    }

    public void setDescView(View descView) {
        this.descView = descView;
    }

    public View getCtaView() {
        return ctaView;
    }

    public void setCtaView(View ctaView) {
        this.ctaView = ctaView;
    }

    public View getIconView() {
        return iconView;
    }

    public void setIconView(View iconView) {
        this.iconView = iconView;
    }
}
