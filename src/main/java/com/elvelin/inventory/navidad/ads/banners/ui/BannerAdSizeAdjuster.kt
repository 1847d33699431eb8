package com.elvelin.inventory.navidad.ads.banners.ui

import android.app.Activity
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.elvelin.inventory.api.a11.A11BannerAdSize
import com.elvelin.inventory.api.core.BannerAdSizes
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.core.common.px
import com.elvelin.inventory.navidad.logging.logger

internal object BannerAdSizeAdjuster {
    /**
     * Adjusts the [bannerAdView] layout based on the requested [bannerAdSize].
     *
     * @param requestedWidthDp width in dp to apply to the banner view; when null the
     * available banner width of the hosting activity is used.
     */
    fun adjustSize(
        bannerAdView: RelativeLayout,
        bannerAdSize: BannerAdSizes,
        appServices: AppServices,
        requestedWidthDp: Int? = null
    ) {
        // Without layout params nothing is resized; the method only logs a warning.
        if (bannerAdView.layoutParams == null) {
            logger().warn("Banner LayoutParams null")
            return
        }

        val layoutParams = bannerAdView.layoutParams

        when (bannerAdSize) {
            BannerAdSizes.NORMAL -> {
                // Standard size is fixed at 320 by 50 dp, converted to pixels. requestedWidthDp is
                // ignored here.
                layoutParams.height = A11BannerAdSize.Standard.HEIGHT_DP.px
                layoutParams.width = A11BannerAdSize.Standard.WIDTH_DP.px
            }

            // Both adaptive modes follow one rule: height wraps content, and width follows the
            // fallback chain below. A requested width is given in dp and converted to pixels.
            BannerAdSizes.FIT_PARENT,
            BannerAdSizes.MAX_ADAPTIVE -> {
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                // Use the requested width if given, otherwise the available banner width
                // of the hosting activity, else wrap content.
                layoutParams.width = requestedWidthDp?.px
                    ?: (bannerAdView.context as? Activity)?.let { activity ->
                        appServices.getAvailableBannerWidth(activity)
                    }
                        ?: ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }
    }

}
