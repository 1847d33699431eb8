/*
 * Tests FybAdapter under Robolectric, using ad content that each test registers per spot id
 * through InneractiveAdSpotManager.setInventory. The load helper builds an adapter with a
 * listener, passes app_id and spot_id in serverExtra and starts a load. Loaded ads go into one
 * list, and failures and ad events go into another as plain strings. Each test then compares whole
 * ordered sequences of those strings, which checks what the host is told and also the order and
 * timing of each event.
 */
package com.brilano.sdk.mediation.adapters.fyb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilano.sdk.core.api.ATCustomLoadListener;
import com.brilano.sdk.core.api.ATSDKGlobalSetting;
import com.brilano.sdk.nativead.api.ATNativePrepareInfo;
import com.brilano.sdk.nativead.unitgroup.api.CustomNativeAd;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager;
import com.fyber.inneractive.sdk.external.NativeAdContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FybAdapterTest {

    /**
     * Records load failures as "fail:<message>" and each ad event as text, in the order they
     * arrive; JUnit makes a new instance for each test, so this list starts empty every time.
     */
    private final List<String> host = new ArrayList<>();
    /**
     * Only the first ad of each onAdCacheLoaded call is kept, so the n-th successful load sits at
     * index n-1.
     */
    private final List<CustomNativeAd> loaded = new ArrayList<>();

    /**
     * The listener is set before loadCustomNetworkAd is called, and the tests read results as soon
     * as this returns without idling any looper, so success and failure are both expected during
     * the call itself.
     */
    private FybAdapter load(String appId, String spotId) {
        FybAdapter adapter = new FybAdapter();
        adapter.mLoadListener = new ATCustomLoadListener() {
            @Override
            public void onAdCacheLoaded(CustomNativeAd... ads) {
                loaded.add(ads[0]);
            }

            @Override
            public void onAdLoadError(String errorCode, String errorMsg) {
                host.add("fail:" + errorMsg);
            }
        };
        Map<String, Object> serverExtra = new HashMap<>();
        // An empty app id or a null spot id here becomes a load failure rather than an exception,
        // as the missing-ids test shows.
        serverExtra.put("app_id", appId);
        serverExtra.put("spot_id", spotId);
        adapter.loadCustomNetworkAd(RuntimeEnvironment.getApplication(), serverExtra, new HashMap<>());
        return adapter;
    }

    /**
     * Content with a video URI and a duration in milliseconds, always with creative id "cr-7";
     * video(3f, 2500) describes a 2.5-second video.
     */
    private static NativeAdContent video(Float rating, int durationMsec) {
        return new NativeAdContent("Title", "Desc", "Install", rating, Uri.parse("file:///icon.png"),
                "cr-7", Uri.parse("https://ads.invalid/v.mp4"), durationMsec);
    }

    /**
     * The impression line includes the creative id from the ad's network info map, so the log
     * shows which content was shown.
     */
    private void listen(CustomNativeAd ad) {
        ad.setEventListener(new CustomNativeAd.EventListener() {
            @Override
            public void onAdImpressed() {
                host.add("impression " + ad.getNetworkInfoMap().get("creative_id"));
            }

            @Override
            public void onAdClicked() {
                host.add("click");
            }

            @Override
            public void onAdVideoEnd() {
                host.add("video end");
            }

            @Override
            public void onAdVideoPlayFail(String errorCode, String errorMsg) {
                host.add("video fail " + errorMsg);
            }

            @Override
            public void onAdVideoProgress(int seconds) {
                host.add("progress " + seconds);
            }
        });
    }

    /**
     * The four views are created with root's context but are not added to root here.
     */
    private static ATNativePrepareInfo prepareViews(FrameLayout root) {
        ATNativePrepareInfo info = new ATNativePrepareInfo();
        info.setTitleView(new TextView(root.getContext()));
        info.setDescView(new TextView(root.getContext()));
        info.setCtaView(new TextView(root.getContext()));
        info.setIconView(new ImageView(root.getContext()));
        return info;
    }

    @Test
    public void loadsAnAdWithItsFieldsFromTheNetwork() {
        InneractiveAdSpotManager.get().setInventory("spot-1", video(4.5f, 3000));
        FybAdapter adapter = load("app-1", "spot-1");
        assertEquals(List.of(), host);
        CustomNativeAd ad = loaded.get(0);
        assertEquals("Title", ad.getTitle());
        assertEquals("Desc", ad.getDescriptionText());
        assertEquals("Install", ad.getCallToActionText());
        // 4.5f is exactly representable as a double, so a delta of 0 is enough.
        assertEquals(4.5, ad.getStarRating(), 0.0);
        assertTrue(ad.getAdLogoView() instanceof ImageView);
        // Content with a video gives source type "1", and content without one gives "2" (see the
        // next test).
        assertEquals("1", ad.getAdSourceType());
        // The placement id reported is the spot_id passed to load.
        assertEquals("spot-1", adapter.getNetworkPlacementId());
    }

    @Test
    public void anAdWithoutRatingStillGetsItsIconAndSourceType() {
        InneractiveAdSpotManager.get().setInventory("image", new NativeAdContent("T", "D", "Go", null,
                Uri.parse("file:///icon.png"), "cr-1", null, 0));
        load("app-1", "image");
        CustomNativeAd ad = loaded.get(0);
        // A missing rating stays null rather than becoming 0.
        assertNull(ad.getStarRating());
        assertNotNull(ad.getAdLogoView());
        assertEquals("2", ad.getAdSourceType());
    }

    @Test
    public void missingIdsEmptyContentAndNetworkFailuresReachTheHostAsLoadFailures() {
        // Each load reports during the call, so the failures line up with the call order; the
        // empty app id and the null spot id get the same message.
        load("", "spot-1");
        load("app-1", null);
        // A spot registered with null content fails with "adContent is null", while an
        // unregistered spot fails in the network with a NO_FILL message.
        InneractiveAdSpotManager.get().setInventory("empty", null);
        load("app-1", "empty");
        load("app-1", "unknown-spot");
        assertEquals(List.of(
                "fail:Fyber app_id、spot_id could not be null.",
                "fail:Fyber app_id、spot_id could not be null.",
                "fail:adContent is null",
                "fail:NO_FILL, false"), host);
        assertTrue(loaded.isEmpty());
    }

    @Test
    public void shownVideoAndImageAdsReportImpressionClicksAndVideoEvents() {
        ATSDKGlobalSetting.isGlobalMute = true;
        InneractiveAdSpotManager.get().setInventory("spot-v", video(3f, 2500));
        load("app-1", "spot-v");
        CustomNativeAd ad = loaded.get(0);
        listen(ad);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        ATNativePrepareInfo info = prepareViews(root);
        // Repeated calls return the same view, so the view taken before prepare is the one that
        // prepare tags.
        View media = ad.getAdMediaView();
        assertSame(media, ad.getAdMediaView());
        ad.prepare(root, info);
        // prepare tags the root, the media view and the CTA view, which lets the test check which
        // views it registered.
        assertEquals("ROOT", root.getTag());
        assertEquals("MEDIA_VIEW", media.getTag());
        assertEquals("CTA", info.getCtaView().getTag());
        info.getCtaView().performClick();
        // The impression, progress 0 and the click are recorded before any looper time passes,
        // during prepare and performClick; the later progress lines and the video end come from
        // moving the clock 5 seconds ahead, well past the 2500 ms duration.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertEquals(List.of("impression cr-7", "progress 0", "click", "progress 1", "progress 2",
                "progress 2", "video end"), host);
        // 2500 ms is reported as 2.5, so the duration is given in seconds.
        assertEquals(2.5, ad.getVideoDuration(), 0.0);
        ad.destroy();
        info.getTitleView().performClick();
        // After destroy, a click on the title view adds nothing and the count stays at the 7
        // entries above.
        assertEquals(7, host.size());

        host.clear();
        InneractiveAdSpotManager.get().setInventory("spot-i", new NativeAdContent("T", "D", "Go", null,
                Uri.parse("file:///icon.png"), "cr-i", null, 0));
        load("app-1", "spot-i");
        // Index 1, because the video ad from the first half is still at index 0.
        CustomNativeAd imageAd = loaded.get(1);
        listen(imageAd);
        ATNativePrepareInfo imageInfo = prepareViews(root);
        // Removing the description and icon views must not stop prepare; without a video, only an
        // impression and a click follow.
        imageInfo.setDescView(null);
        imageInfo.setIconView(null);
        imageAd.prepare(root, imageInfo);
        imageInfo.getCtaView().performClick();
        assertEquals(List.of("impression cr-i", "click"), host);
    }

    @Test
    public void anUnplayableVideoReportsAPlayFailure() {
        // A 0 ms duration makes the video fail during prepare, with no looper idling, so the
        // failure comes right after the impression.
        InneractiveAdSpotManager.get().setInventory("broken", video(1f, 0));
        load("app-1", "broken");
        CustomNativeAd ad = loaded.get(0);
        listen(ad);
        FrameLayout root = new FrameLayout(RuntimeEnvironment.getApplication());
        ad.prepare(root, prepareViews(root));
        assertEquals(List.of("impression cr-7", "video fail onPlayerError"), host);
    }

    @Test
    public void networkFactsAndConsentGoThroughTheInitManager() {
        FybAdapter adapter = new FybAdapter();
        assertEquals("Fyber", adapter.getNetworkName());
        assertEquals(InneractiveAdManager.getVersion(), adapter.getNetworkSDKVersion());
        assertEquals(1, adapter.baseOnAdapterBridgeVersion());
        // The first call returns true, and getGdprConsent reads FALSE after it and still FALSE
        // after the second call with the flags swapped.
        assertTrue(adapter.setUserDataConsent(RuntimeEnvironment.getApplication(), true, false));
        assertEquals(Boolean.FALSE, InneractiveAdManager.getGdprConsent());
        adapter.setUserDataConsent(RuntimeEnvironment.getApplication(), false, true);
        assertEquals(Boolean.FALSE, InneractiveAdManager.getGdprConsent());
        // The creative id goes in under "creative_id", the same key the impression listener reads
        // from the ad's network info map.
        Map<String, Object> info = FybInitManager.getInstance().fillNetworkInfoMap("cr-9", null);
        assertEquals("cr-9", info.get("creative_id"));
    }
}
