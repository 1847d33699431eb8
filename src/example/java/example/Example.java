package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.drateno.android.sdk.helper.Yodo1SampleAccount;
import com.drateno.bridge.api.Yodo1BridgeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** The README's example: starts the app from its manifest under Robolectric and drives each part. */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        System.out.println("== app: " + RuntimeEnvironment.getApplication().getClass().getName());
        sampleSdk();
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
}
