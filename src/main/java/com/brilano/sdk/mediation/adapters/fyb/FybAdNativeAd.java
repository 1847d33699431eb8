/*
 * Wraps one Fyber native ad spot as a CustomNativeAd. loadAd creates a spot, attaches a unit
 * controller that carries an event listener and a video content controller, and requests an ad for
 * spotId. On success the returned NativeAdContent is bound to a MediaView, and its text, rating
 * and icon are copied into the base ad; then the LoadCallbackListener hears onSuccess. Failures go
 * to onFail. prepare reads adContent, so it needs a successful load first. Click, impression and
 * video events are forwarded to the base class notify methods, and destroy releases the spot and
 * content and drops the context and callback.
 */
package com.brilano.sdk.mediation.adapters.fyb;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fyber.inneractive.sdk.external.ImpressionData;
import com.fyber.inneractive.sdk.external.InneractiveAdRequest;
import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager;
import com.fyber.inneractive.sdk.external.InneractiveErrorCode;
import com.fyber.inneractive.sdk.external.MediaView;
import com.fyber.inneractive.sdk.external.NativeAdContent;
import com.fyber.inneractive.sdk.external.NativeAdEventsListenerWithImpressionData;
import com.fyber.inneractive.sdk.external.NativeAdUnitController;
import com.fyber.inneractive.sdk.external.NativeAdVideoContentController;
import com.fyber.inneractive.sdk.external.VideoContentListener;
import com.brilano.sdk.core.api.ATSDKGlobalSetting;
import com.brilano.sdk.nativead.api.ATNativePrepareInfo;
import com.brilano.sdk.nativead.unitgroup.api.CustomNativeAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class FybAdNativeAd extends CustomNativeAd {


    /**
     * Tag for every Log call here; it is the simple name of the runtime class.
     */
    private final String logTag = getClass().getSimpleName();

    /**
     * Used to build the MediaView and the icon ImageView; destroy sets it to null.
     */
    Context context;
    String spotId;

    /**
     * adSpot is created in loadAd; adContent is set only by a successful request, and prepare and
     * getAdMediaView depend on it.
     */
    InneractiveAdSpot adSpot;
    NativeAdContent adContent;
    MediaView mediaView;
    /**
     * Nulled after onSuccess or after a reported request failure, so later callbacks from the spot
     * find no listener to report to.
     */
    LoadCallbackListener loadCallback;

    public FybAdNativeAd(Context context, String spotId, LoadCallbackListener loadCallback) {
        this.context = context;
        this.loadCallback = loadCallback;
        this.spotId = spotId;
    }

    //销毁广告
    @Override
    public void destroy() {
        // The spot is destroyed before the content; if either destroy call throws, the exception
        // is swallowed and the fields after it keep their values.
        try {
            if (adSpot != null) {
                adSpot.destroy();
                adSpot = null;
            }
            if (adContent != null) {
                adContent.destroy();
                adContent = null;
            }
            mediaView = null;
            loadCallback = null;
            context = null;
        } catch (Exception e) {
        }
    }

    //展示渲染用
    @Override
    public View getAdMediaView(Object... object) {
        // After a successful load the request listener has already created and bound a view, so
        // that same view is returned; creating one here needs adContent from a successful load.
        if (mediaView == null) {
            mediaView = new MediaView(context);
            adContent.bindMediaView(mediaView);
        }
        return mediaView;
    }

    /**
     * Result callback for the adapter; onSuccess receives this ad object itself.
     */
    public interface LoadCallbackListener {
        //失败
        void onFail(String errorCode, String errorMsg);
        //成功
        void onSuccess(CustomNativeAd customNativeAd);
    }


    /**
     * Controllers and listeners are attached before requestAd so events from the loaded ad reach
     * them; any Throwable during setup goes to onFail with the exception message, which may be
     * null.
     */
    public void loadAd(){
        try{
            adSpot = InneractiveAdSpotManager.get().createSpot();

            NativeAdUnitController controller = new NativeAdUnitController();

            // Of the two onAdImpression overloads, only the one with ImpressionData fills network
            // info and notifies the impression; the plain one only logs.
            NativeAdEventsListenerWithImpressionData eventListener = new NativeAdEventsListenerWithImpressionData() {
                @Override
                public void onAdImpression(InneractiveAdSpot inneractiveAdSpot) {
                    Log.d(logTag, "onAdImpression: " + inneractiveAdSpot);
                }

                @Override
                public void onAdWillCloseInternalBrowser(InneractiveAdSpot inneractiveAdSpot) {
                    Log.d(logTag, "onAdWillCloseInternalBrowser: " + inneractiveAdSpot);

                }

                @Override
                public void onAdWillOpenExternalApp(InneractiveAdSpot inneractiveAdSpot) {
                    Log.d(logTag, "onAdWillOpenExternalApp: " + inneractiveAdSpot);
                }



                @Override
                public void onAdClicked(InneractiveAdSpot inneractiveAdSpot) {
                    Log.d(logTag, "onAdClicked: " + inneractiveAdSpot);
                    notifyAdClicked();
                }

                @Override
                public void onAdImpression(InneractiveAdSpot inneractiveAdSpot, ImpressionData impressionData) {
                    Log.d(logTag, "onAdImpression: " + inneractiveAdSpot + ":" + impressionData);

                    // With no impression data, creativeId stays null and is still passed to
                    // fillNetworkInfoMap together with the current map.
                    String creativeId = null;
                    if(impressionData != null){
                        creativeId = impressionData.getCreativeId();
                    }

                    Map<String, Object> networkInfoMap = getNetworkInfoMap();
                    Map<String,Object> fillNetworkInfoMap = FybInitManager.getInstance().fillNetworkInfoMap(creativeId, networkInfoMap);

                    // The filled map is stored before notifyAdImpression, so impression listeners
                    // see it.
                    setNetworkInfoMap(fillNetworkInfoMap);

                    notifyAdImpression();
                }
            };
            controller.setEventsListener(eventListener);
            NativeAdVideoContentController videoContentController = new NativeAdVideoContentController();
            VideoContentListener videoEventListener = new VideoContentListener() {

                @Override
                public void onCompleted() {
                    Log.d(logTag, "onCompleted: ");
                    notifyAdVideoEnd();
                }

                @Override
                public void onPlayerError() {
                    Log.d(logTag, "onPlayerError: ");
                    notifyAdVideoVideoPlayFail("","onPlayerError");
                }

                @Override
                public void onProgress(int totalDurationMsec, int timeFromStartMsec) {
                    try{
                        // Duration is stored once, on the first progress report with a positive
                        // total while the stored duration is still 0; for example, 15500 ms
                        // becomes 15.5 seconds.
                        if(totalDurationMsec > 0 && getVideoDuration() == 0){
                            setVideoDuration(totalDurationMsec/1000.0);
                        }
                        // Progress is reported in whole seconds, truncated: 4999 ms gives 4.999,
                        // which the cast turns into 4.
                        notifyAdVideoPlayProgress((int) (timeFromStartMsec/1000.0));
                    }catch (Exception e){

                    }
                }
            };
            videoContentController.setEventsListener(videoEventListener);
            // The video controller hangs off the unit controller, and the unit controller off the
            // spot.
            controller.addContentController(videoContentController);

            adSpot.addUnitController(controller);

            InneractiveAdSpot.NativeAdRequestListener requestListener = new InneractiveAdSpot.NativeAdRequestListener() {
                @Override
                public void onInneractiveSuccessfulNativeAdRequest(InneractiveAdSpot inneractiveAdSpot, NativeAdContent nativeAdContent) {
                    // A success with null content is reported as a failure, and loadCallback is
                    // left set on this path.
                    if(nativeAdContent == null){
                        if(loadCallback != null){
                            loadCallback.onFail("", "adContent is null");
                        }
                        return;
                    }

                    adContent = nativeAdContent;

                    // A view already created by getAdMediaView is reused rather than replaced.
                    if(mediaView == null){
                        mediaView = new MediaView(context);
                    }
                    adContent.bindMediaView(mediaView);

                    // Fields are filled before onSuccess, so the adapter receives a populated ad.
                    fillAdFromContent(adContent);

                    if(loadCallback != null) {
                        loadCallback.onSuccess(FybAdNativeAd.this);
                    }
                    // Clearing the callback stops a repeated request callback from reporting to
                    // the adapter again.
                    loadCallback = null;

                }

                @Override
                public void onInneractiveFailedAdRequest(InneractiveAdSpot inneractiveAdSpot, InneractiveErrorCode inneractiveErrorCode) {
                    // The message joins the error enum's name with its metricable value; the error
                    // code passed on is an empty string.
                    String message = inneractiveErrorCode.name() + ", " + inneractiveErrorCode.getMetricable();
                    if(loadCallback != null){
                        loadCallback.onFail("",  message);
                    }
                    loadCallback = null;
                }
            };
            InneractiveAdRequest request = new InneractiveAdRequest(spotId);


            // Mute is set only when the global setting has been configured; null leaves the
            // request's default.
            Boolean isGlobalMute = ATSDKGlobalSetting.isGlobalMute;
            if(isGlobalMute != null){
                request.setMuteVideo(isGlobalMute);
            }

            // The listener is set before requestAd so the result has somewhere to go.
            adSpot.setRequestListener(requestListener);
            adSpot.requestAd(request);
        }catch (Throwable e){
            if(loadCallback != null){
                loadCallback.onFail("", e.getMessage());
            }
        }


    }

    @Override
    public void prepare(View rootView, ATNativePrepareInfo nativePrepareInfo) {
        try {
            // Any of these views may be null; a null nativePrepareInfo throws here and is caught
            // and printed below.
            View titleView = nativePrepareInfo.getTitleView();
            View descView = nativePrepareInfo.getDescView();
            View ctaView = nativePrepareInfo.getCtaView();
            View iconView = nativePrepareInfo.getIconView();

            // The tags mark the role of each view that is registered below; an image ad has no media
            // view, and a layout may leave out any of the others.
            rootView.setTag("ROOT");
            if (adContent.getMediaView() != null) {
                adContent.getMediaView().setTag("MEDIA_VIEW");
            }
            if (iconView != null) {
                iconView.setTag("ICON");
            }
            if (ctaView != null) {
                ctaView.setTag("CTA");
            }
            if (descView != null) {
                descView.setTag("DESCRIPTION");
            }
            if (titleView != null) {
                titleView.setTag("TITLE");
            }

            // CTA, description and title, where the layout has them, are registered as clickable.
            // rootView must be a ViewGroup and the icon an ImageView; a failed cast is caught and
            // only printed.
            List<View> clickableViews = new ArrayList<>(Arrays.asList(ctaView, descView, titleView));
            // Removes every null entry; for example, a layout with only a title leaves the list as
            // [titleView].
            clickableViews.removeAll(Collections.singleton(null));
            // A null icon view passes the ImageView cast as null.
            adContent.registerViewsForInteraction((ViewGroup) rootView, adContent.getMediaView(), (ImageView) iconView, clickableViews);

        } catch (Throwable e) {
            e.printStackTrace();

        }
    }

    /**
     * Uses the context field to build the icon view, so it runs only from the success callback,
     * before destroy clears context.
     */
    private void fillAdFromContent(NativeAdContent adContent){
        try{
            // An exception from any getter leaves the remaining fields unset; an ad without a
            // rating keeps its rating unset.
            setTitle(adContent.getAdTitle());
            setDescriptionText(adContent.getAdDescription());


            setCallToActionText(adContent.getAdCallToAction());

            //星级
            if(adContent.getRating() != null){
                setStarRating(adContent.getRating().doubleValue());
            }

            //icon
            Uri appIcon = adContent.getAppIcon();
            // The icon URI is loaded into a new ImageView, and that view is handed to
            // setAdLogoView.
            if(appIcon != null){
                ImageView iconView = new ImageView(context);
                iconView.setImageURI(appIcon);
                setAdLogoView(iconView);
            }

            // The source type depends only on whether the content returns a media view.
            if( adContent.getMediaView() != null) {
                //视频
                mAdSourceType = "1";
            } else {
                //图片
                mAdSourceType = "2";
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
