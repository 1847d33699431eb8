/*
 * Stand-in for the ad network's SDK (its served version lacks the native-ad API; an ad service is
 * not rebuilt): only the members the adapter calls, plus where the network's inventory comes from.
 * A native ad as the network serves it. Once its views are registered it counts an impression,
 * reports clicks on them, and plays its video (if any) on the main looper, a second per step.
 */
package com.fyber.inneractive.sdk.external;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

public class NativeAdContent {
    private final String title;
    private final String description;
    private final String callToAction;
    private final Float rating;
    private final Uri appIcon;
    private final String creativeId;
    private final Uri videoUri;
    private final int videoDurationMsec;
    private final Handler player = new Handler(Looper.getMainLooper());
    private InneractiveAdSpot spot;
    private MediaView mediaView;

    /** A video ad has a video URI; a duration of 0 or less means its video cannot be played. */
    public NativeAdContent(String title, String description, String callToAction, Float rating, Uri appIcon,
                           String creativeId, Uri videoUri, int videoDurationMsec) {
        this.title = title;
        this.description = description;
        this.callToAction = callToAction;
        this.rating = rating;
        this.appIcon = appIcon;
        this.creativeId = creativeId;
        this.videoUri = videoUri;
        this.videoDurationMsec = videoDurationMsec;
    }

    void attach(InneractiveAdSpot spot) {
        this.spot = spot;
    }

    public String getAdTitle() {
        return title;
    }

    public String getAdDescription() {
        return description;
    }

    public String getAdCallToAction() {
        return callToAction;
    }

    public Float getRating() {
        return rating;
    }

    public Uri getAppIcon() {
        return appIcon;
    }

    public void bindMediaView(MediaView mediaView) {
        this.mediaView = mediaView;
    }

    /** The bound media view of a video ad; an image ad has none. */
    public View getMediaView() {
        return videoUri == null ? null : mediaView;
    }

    public void registerViewsForInteraction(ViewGroup root, View mediaView, ImageView icon, List<View> clickables) {
        if (spot == null || spot.unitController == null) {
            return;
        }
        NativeAdUnitController unit = spot.unitController;
        for (View view : clickables) {
            view.setOnClickListener(v -> {
                if (spot != null && unit.eventsListener != null) unit.eventsListener.onAdClicked(spot);
            });
        }
        if (unit.eventsListener != null) {
            unit.eventsListener.onAdImpression(spot, new ImpressionData(creativeId));
        }
        if (videoUri != null && unit.videoController != null && unit.videoController.listener != null) {
            play(unit.videoController.listener, 0);
        }
    }

    private void play(VideoContentListener listener, int positionMsec) {
        if (spot == null) {
            return;
        }
        if (videoDurationMsec <= 0) {
            listener.onPlayerError();
        } else if (positionMsec >= videoDurationMsec) {
            listener.onProgress(videoDurationMsec, videoDurationMsec);
            listener.onCompleted();
        } else {
            listener.onProgress(videoDurationMsec, positionMsec);
            player.postDelayed(() -> play(listener, positionMsec + 1000), 1000);
        }
    }

    public void destroy() {
        player.removeCallbacksAndMessages(null);
        spot = null;
        mediaView = null;
    }
}
