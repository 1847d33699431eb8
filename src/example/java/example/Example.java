/*
 * Runs one Robolectric test that starts the application and then walks a series of SDK pieces in a
 * fixed order, printing what each returns instead of asserting. Dialog flows go through press,
 * which clicks the newest dialog and reads the game-side reply back from the bridge's log tag. The
 * native-ad part loads through FybAdapter with a listener that hands each loaded ad to showAd,
 * which binds, clicks and destroys it. The VAST part parses SAMPLE_VAST into a DOM before picking
 * media from it. All parts share the Robolectric application and main looper, and work posted to
 * the main thread is flushed by explicit idle calls.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilano.sdk.core.api.ATCustomLoadListener;
import com.brilano.sdk.mediation.adapters.fyb.FybAdapter;
import com.brilano.sdk.nativead.api.ATNativePrepareInfo;
import com.brilano.sdk.nativead.unitgroup.api.CustomNativeAd;
import com.drateno.android.sdk.helper.Yodo1SampleAccount;
import com.drateno.bridge.api.Yodo1BridgeUtils;
import com.elvelin.felis.core.config.domain.ObstructionArea;
import com.elvelin.felis.core.util.CryptographyUtilKt;
import com.elvelin.felis.core.util.DisplaySize;
import com.elvelin.felis.ui.obstructions.util.SafeAreaUtilKt;
import com.elvelin.inventory.renderer.internal.vast.parser.model.Orientation;
import com.elvelin.inventory.renderer.internal.vast.parser.model.VastResponse;
import com.elvelin.inventory.renderer.internal.vast.parser.picker.VastCreativePicker;
import com.elvelin.inventory.renderer.internal.vast.parser.picker.VastMediaConfig;
import com.elvelin.inventory.renderer.utils.AdFormatDetector;
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager;
import com.fyber.inneractive.sdk.external.NativeAdContent;
import com.velvatra.core.pool.SmartCacheConfig;
import com.velvatra.core.threads.Scheduler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

/** The README's example: starts the app from its manifest under Robolectric and drives each part. */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // Printing the application class shows which Application Robolectric built before any part
        // runs.
        System.out.println("== app: " + RuntimeEnvironment.getApplication().getClass().getName());
        sampleSdk();
        threadsAndSmartCache();
        nativeAdAdapter();
        felis();
        renderer();
        // Top-level functions of NavidadExample.kt are called as static methods of
        // NavidadExampleKt, the Java-visible name of that file.
        NavidadExampleKt.priceDiscovery();
        // safeAreaAndErrors needs a real activity for insets and banner width, so a fresh one is
        // built and taken through create, start and resume by setup().
        NavidadExampleKt.safeAreaAndErrors(Robolectric.buildActivity(Activity.class).setup().get());
        NavidadExampleKt.telemetryAndConfigWork(RuntimeEnvironment.getApplication());
    }

    /**
     * Clicks the given button of the newest AlertDialog, idles the main looper so the click's
     * posted work runs, and prints the last line logged under the engine tag as the game's reply.
     * The log list must be non-empty, since an empty one makes the index -1 and get throws.
     */
    private static void press(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> replies = ShadowLog.getLogsForTag(Yodo1BridgeUtils.ENGINE_TAG);
        System.out.println("game received: " + replies.get(replies.size() - 1).msg);
    }

    /**
     * The game SDK gets the activity before login and consent are asked for; SampleDialogCallback
     * builds every dialog on Yodo1SampleGameSDK.activity, and press expects a dialog to be
     * showing.
     */
    private static void sampleSdk() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Yodo1BridgeUtils.gamesdk().onActivityCreated(activity, null);
        new Yodo1SampleAccount().login(1, "guest", "GameRoot", "OnLogin");
        // Each press answers the newest dialog: positive after login, negative after the consent
        // request.
        press(AlertDialog.BUTTON_POSITIVE);
        Yodo1BridgeUtils.gamesdk().showUserConsent("GameRoot", "OnConsent");
        press(AlertDialog.BUTTON_NEGATIVE);
    }

    private static void threadsAndSmartCache() throws Exception {
        System.out.println("== threads and smart cache");
        CompletableFuture<String> io = new CompletableFuture<>();
        CompletableFuture<String> mediation = new CompletableFuture<>();
        // Each future is completed with the name of the thread that ran its task, so the prints
        // show which thread each Scheduler method used.
        Scheduler.getInstance().executeIo(() -> io.complete(Thread.currentThread().getName()));
        Scheduler.getInstance().executeMediation(() -> mediation.complete(Thread.currentThread().getName()));
        // get waits at most 5 s and throws TimeoutException if the task never ran, so a stuck pool
        // fails the test instead of hanging it.
        System.out.println("io task ran on " + io.get(5, TimeUnit.SECONDS));
        System.out.println("mediation task ran on " + mediation.get(5, TimeUnit.SECONDS));
        // parseAll takes a JSON object keyed by ad format and yields a map of format to config;
        // this sample has one interstitial entry with two ids under pl_ids.
        SmartCacheConfig.parseAll(new JSONObject(
                "{\"interstitial\":{\"sw\":1,\"min\":0,\"max\":3,\"pl_ids\":[\"inter_a\",\"inter_b\"]}}"))
                .forEach((format, config) -> System.out.println(format + ": " + config + " enabled=" + config.isEnabled()));
    }

    /** Plays the mediation host: loads native ads through the adapter and shows them. */
    private static void nativeAdAdapter() {
        System.out.println("== native-ad adapter");
        // Stocks the spot manager singleton with canned content for two spot ids before any
        // adapter loads; unlike the first, the second entry has a null rating and a null video
        // URI.
        InneractiveAdSpotManager.get().setInventory("spot_video", new NativeAdContent("Tower Builder",
                "Stack the blocks", "Install", 4.6f, Uri.parse("file:///icon.png"), "creative-17",
                Uri.parse("file:///video.mp4"), 2000));
        InneractiveAdSpotManager.get().setInventory("spot_image", new NativeAdContent("Puzzle Pack",
                "Daily puzzles", "Play", null, Uri.parse("file:///icon2.png"), "creative-18", null, 0));
        // Three loads, the last with an empty spot id for which no content was stocked above.
        for (String spot : new String[]{"spot_video", "spot_image", ""}) {
            // A new adapter per spot keeps the listener and placement of one load from carrying
            // into the next.
            FybAdapter adapter = new FybAdapter();
            // The listener field is filled before loadCustomNetworkAd so any callback made during
            // that call already has a target; the anonymous class captures adapter and spot, which
            // stay effectively final.
            adapter.mLoadListener = new ATCustomLoadListener() {
                @Override
                public void onAdCacheLoaded(CustomNativeAd... ads) {
                    // Only the first ad is used, which assumes the callback passes at least one.
                    CustomNativeAd ad = ads[0];
                    System.out.println("loaded " + adapter.getNetworkPlacementId() + ": title=" + ad.getTitle()
                            + " description=" + ad.getDescriptionText() + " cta=" + ad.getCallToActionText()
                            + " rating=" + ad.getStarRating() + " sourceType=" + ad.getAdSourceType());
                    showAd(ad);
                }

                @Override
                public void onAdLoadError(String errorCode, String errorMsg) {
                    System.out.println("load failed for spot_id '" + spot + "': " + errorMsg);
                }
            };
            Map<String, Object> serverExtra = new HashMap<>();
            // app_id is the key FybInitManager.initSDK reads from serverExtra when it starts the
            // network SDK.
            serverExtra.put("app_id", "demo_app");
            serverExtra.put("spot_id", spot);
            adapter.loadCustomNetworkAd(RuntimeEnvironment.getApplication(), serverExtra, new HashMap<>());
        }
    }

    private static void showAd(CustomNativeAd ad) {
        // The event listener is attached before prepare so impression, click and video callbacks
        // raised while the ad is bound get printed.
        ad.setEventListener(new CustomNativeAd.EventListener() {
            public void onAdImpressed() { System.out.println("  host: impression " + ad.getNetworkInfoMap()); }
            public void onAdClicked() { System.out.println("  host: click"); }
            public void onAdVideoEnd() { System.out.println("  host: video end"); }
            public void onAdVideoPlayFail(String code, String msg) { System.out.println("  host: video fail " + msg); }
            public void onAdVideoProgress(int seconds) { System.out.println("  host: video at " + seconds + " s"); }
        });
        FrameLayout root = new FrameLayout(RuntimeEnvironment.getApplication());
        // The four views in the prepare info share the root's context but are never added to it;
        // prepare receives the root as the ad's container.
        ATNativePrepareInfo info = new ATNativePrepareInfo();
        info.setTitleView(new TextView(root.getContext()));
        info.setDescView(new TextView(root.getContext()));
        info.setCtaView(new TextView(root.getContext()));
        info.setIconView(new ImageView(root.getContext()));
        ad.getAdMediaView();
        ad.prepare(root, info);
        info.getCtaView().performClick();
        // idleFor advances the main-looper clock by 3 s and runs every task due in that window, so
        // delayed callbacks from the click or playback can fire before destroy.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        ad.destroy();
    }

    private static void felis() {
        System.out.println("== core utilities and safe area");
        // toSha1Hash is called as a static on CryptographyUtilKt, the Java name of its Kotlin
        // file.
        System.out.println("sha1(\"felis\") = " + CryptographyUtilKt.toSha1Hash("felis"));
        List<ObstructionArea> areas = List.of(
                new ObstructionArea(0, 0, 90, 1080, false),
                new ObstructionArea(2250, 400, 2340, 680, false));
        // The areas and a 2340 x 1080 landscape display go to getSafeArea; the fully qualified
        // Orientation avoids a clash with the imported VAST Orientation.
        System.out.println("landscape safe area of " + areas + " = "
                + SafeAreaUtilKt.getSafeArea(areas, new DisplaySize(2340, 1080), com.elvelin.felis.ui.orientation.Orientation.LANDSCAPE));
    }

    /**
     * A minimal VAST 3.0 inline ad: one linear creative with two MP4 files of 1280x720 and
     * 640x360, and one companion creative with a 480x320 static image.
     */
    private static final String SAMPLE_VAST = "<VAST version=\"3.0\"><Ad><InLine>"
            + "<Impression>https://example.test/impression</Impression><Creatives>"
            + "<Creative><Linear><MediaFiles>"
            + "<MediaFile type=\"video/mp4\" width=\"1280\" height=\"720\">https://example.test/720p.mp4</MediaFile>"
            + "<MediaFile type=\"video/mp4\" width=\"640\" height=\"360\">https://example.test/360p.mp4</MediaFile>"
            + "</MediaFiles><VideoClicks><ClickThrough>https://example.test/landing</ClickThrough></VideoClicks>"
            + "</Linear></Creative>"
            + "<Creative><CompanionAds><Companion width=\"480\" height=\"320\">"
            + "<StaticResource>https://example.test/endcard.png</StaticResource></Companion></CompanionAds></Creative>"
            + "</Creatives></InLine></Ad></VAST>";

    private static void renderer() throws Exception {
        System.out.println("== markup detection and VAST");
        String mraid = "<html><script src=\"mraid.js\"></script><script>mraid.addEventListener('ready', go)</script></html>";
        // detect is reached through INSTANCE because AdFormatDetector is a Kotlin object; the two
        // inputs are MRAID-style HTML and the VAST string.
        System.out.println("mraid sample: " + AdFormatDetector.INSTANCE.detect(mraid));
        System.out.println("vast sample: " + AdFormatDetector.INSTANCE.detect(SAMPLE_VAST));
        // The string is encoded as UTF-8 and parsed by a default DOM builder, which is not
        // namespace-aware; VastResponse receives the root VAST element.
        VastResponse response = new VastResponse(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(SAMPLE_VAST.getBytes(StandardCharsets.UTF_8))).getDocumentElement());
        // The picker gets landscape and a 1280x720 target, the same size as the larger media file.
        VastMediaConfig config = new VastCreativePicker(Orientation.LANDSCAPE, 1280, 720)
                .pickVastMediaConfigFromVastResponse(response);
        System.out.println("picked media file: " + config.getMediaFile().getUrl() + " (" + config.getWidth() + "x" + config.getHeight() + ")");
        // getCompanion is used without a null check, so this line relies on the picker returning a
        // companion; the sample holds exactly one.
        System.out.println("picked companion: " + config.getCompanion().getStaticResource());
    }
}
