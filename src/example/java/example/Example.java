package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.drateno.android.sdk.helper.Yodo1SampleAccount;
import com.drateno.bridge.api.Yodo1BridgeUtils;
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

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** The README's example: starts the app from its manifest under Robolectric and drives each part. */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        System.out.println("== app: " + RuntimeEnvironment.getApplication().getClass().getName());
        sampleSdk();
        threadsAndSmartCache();
    }

    private static void press(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> replies = ShadowLog.getLogsForTag(Yodo1BridgeUtils.ENGINE_TAG);
        System.out.println("game received: " + replies.get(replies.size() - 1).msg);
    }

    private static void sampleSdk() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Yodo1BridgeUtils.gamesdk().onActivityCreated(activity, null);
        new Yodo1SampleAccount().login(1, "guest", "GameRoot", "OnLogin");
        press(AlertDialog.BUTTON_POSITIVE);
        Yodo1BridgeUtils.gamesdk().showUserConsent("GameRoot", "OnConsent");
        press(AlertDialog.BUTTON_NEGATIVE);
    }

    private static void threadsAndSmartCache() throws Exception {
        System.out.println("== threads and smart cache");
        CompletableFuture<String> io = new CompletableFuture<>();
        CompletableFuture<String> mediation = new CompletableFuture<>();
        Scheduler.getInstance().executeIo(() -> io.complete(Thread.currentThread().getName()));
        Scheduler.getInstance().executeMediation(() -> mediation.complete(Thread.currentThread().getName()));
        System.out.println("io task ran on " + io.get(5, TimeUnit.SECONDS));
        System.out.println("mediation task ran on " + mediation.get(5, TimeUnit.SECONDS));
        SmartCacheConfig.parseAll(new JSONObject(
                "{\"interstitial\":{\"sw\":1,\"min\":0,\"max\":3,\"pl_ids\":[\"inter_a\",\"inter_b\"]}}"))
                .forEach((format, config) -> System.out.println(format + ": " + config + " enabled=" + config.isEnabled()));
    }
}
