/*
 * Tests the sample SDK helpers under Robolectric by reading what they log. Setup keeps the log
 * lines that the application wrote while it was created. It then gives the game SDK an activity
 * for its dialogs and clears the log, so each test sees only its own lines. press clicks a button
 * on the newest dialog, runs the main looper and returns the newest line under ENGINE_TAG, which
 * holds the reply sent to the game.
 */
package com.drateno.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.drateno.android.sdk.helper.Yodo1SampleAccount;
import com.drateno.android.sdk.helper.Yodo1SampleAnalytics;
import com.drateno.android.sdk.helper.Yodo1SampleGameSDK;
import com.drateno.bridge.api.Yodo1BridgeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SampleSdkTest {

    /**
     * Lines written under Yodo1BridgeUtils.TAG while the application was created.
     */
    private List<String> creation;

    @Before
    public void giveActivity() {
        // This read must come before ShadowLog.clear below, which removes the startup lines.
        creation = logs(Yodo1BridgeUtils.TAG);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Dialogs need an activity, and the SDK keeps the last one given here (see the last test).
        Yodo1BridgeUtils.gamesdk().onActivityCreated(activity, null);
        ShadowLog.clear();
    }

    /**
     * Copies only the message text of each entry for the tag, in log order.
     */
    private static List<String> logs(String tag) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            out.add(item.msg);
        }
        return out;
    }

    /**
     * Running the main looper lets the click's callbacks finish, so the newest ENGINE_TAG line
     * read afterwards is this dialog's reply; the dialog must already be showing.
     */
    private static String press(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> replies = logs(Yodo1BridgeUtils.ENGINE_TAG);
        return replies.get(replies.size() - 1);
    }

    @Test
    public void applicationFromManifestTellsGameSdkThenBridge() {
        // The cast holds only while the test application is Yodo1Application1.
        Yodo1Application1 app = (Yodo1Application1) RuntimeEnvironment.getApplication();
        // Each of the two startup hooks writes the game-SDK line first and then the bridge line.
        assertEquals(4, creation.size());
        assertTrue(creation.get(0).startsWith("onApplicationAttachBaseContext application:"));
        assertEquals("bridge onApplicationAttachBaseContext", creation.get(1));
        assertTrue(creation.get(2).startsWith("onApplicationOnCreate application:"));
        assertEquals("bridge onApplicationOnCreate", creation.get(3));
        app.onLowMemory();
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
        app.onConfigurationChanged(new Configuration());
        app.onTerminate();
        List<String> lines = logs(Yodo1BridgeUtils.TAG);
        String[] hooks = {"OnLowMemory", "OnTrimMemory", "ConfigurationChanged", "OnTerminate"};
        // Every hook adds exactly two lines, game SDK then bridge, so hook i is at 2*i and 2*i+1;
        // the trim hook is index 1, so its first line is at 2 and ends with the level passed in.
        assertEquals(2 * hooks.length, lines.size());
        for (int i = 0; i < hooks.length; i++) {
            assertTrue(lines.get(2 * i), lines.get(2 * i).startsWith("onApplication" + hooks[i] + " application:"));
            assertTrue(lines.get(2 * i + 1), lines.get(2 * i + 1).startsWith("bridge onApplication" + hooks[i]));
        }
        assertTrue(lines.get(2).endsWith("level:" + ComponentCallbacks2.TRIM_MEMORY_BACKGROUND));
    }

    @Test
    public void gameSdkDialogsAnswerTheGame() {
        Yodo1SampleGameSDK sdk = (Yodo1SampleGameSDK) Yodo1BridgeUtils.gamesdk();
        sdk.share("Main", "OnShare", "{}");
        // Replies read "<object>.<method> <json>", using the object and method names passed to the
        // call.
        assertEquals("Main.OnShare {\"resulType\":4001,\"code\":1,\"snsType\":1}", press(AlertDialog.BUTTON_POSITIVE));
        sdk.showUserConsent("Main", "OnConsent");
        assertEquals("Main.OnConsent {\"resulType\":8001,\"age\":30,\"accept\":true}", press(AlertDialog.BUTTON_NEGATIVE));
        assertEquals("00000000", sdk.getSDKVersion());
        sdk.initSDK("key", "cn");
        // Index 0 shows that the dialog calls above wrote nothing under TAG after setup cleared
        // the log.
        assertEquals("appKey:key regionCode:cn", logs(Yodo1BridgeUtils.TAG).get(0));
    }

    @Test
    public void accountDialogsSendSuccessFailureAndCancel() {
        Yodo1SampleAccount account = new Yodo1SampleAccount();
        account.login(1, "x", "Main", "OnLogin");
        assertTrue(press(AlertDialog.BUTTON_POSITIVE).startsWith("Main.OnLogin {\"resulType\":3001,\"code\":1,"));
        account.changeAccount(1, "x", "Main", "OnChange");
        // The code a button produces depends on the call: the negative button gives code 0 for
        // changeAccount but code 2 for loadToCloud below.
        assertEquals("Main.OnChange {\"resulType\":3003,\"code\":0,\"error_code\":11}", press(AlertDialog.BUTTON_NEGATIVE));
        account.logout("Main", "OnLogout");
        assertEquals("Main.OnLogout {\"resulType\":3002,\"code\":2,\"error_code\":0}", press(AlertDialog.BUTTON_NEUTRAL));
        account.loadToCloud("slot", "Main", "OnLoad");
        assertEquals("Main.OnLoad {\"resulType\":6001,\"code\":2,\"saveValue\":\"\",\"saveName\":\"\"}", press(AlertDialog.BUTTON_NEGATIVE));
        // isLogin still returns true after the logout dialog was answered with the neutral button.
        assertTrue(account.isLogin());
    }

    @Test
    public void analyticsLogsAndHandsBackDefaults() {
        Yodo1SampleAnalytics analytics = new Yodo1SampleAnalytics();
        assertEquals("en", analytics.getStringParams("lang", "en"));
        assertFalse(analytics.getBoolParams("flag", false));
        analytics.onCustomEvent("level_up");
        // Two lines come before the event line in this test, so the event line is at index 2.
        assertEquals("onCustomEvent:level_up", logs(Yodo1BridgeUtils.TAG).get(2));
    }

    @Test
    public void dialogsUseTheLastCreatedActivity() {
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        // Registering a second activity replaces the first one held in
        // Yodo1SampleGameSDK.activity, and the next dialog uses it.
        Yodo1BridgeUtils.gamesdk().onActivityCreated(second, null);
        new Yodo1SampleAccount().getAchievementSteps("Main", "OnSteps");
        assertSame(second, Yodo1SampleGameSDK.activity);
        assertEquals("Main.OnSteps {\"code\":1,\"data\":\"drateno number1.\"}", press(AlertDialog.BUTTON_POSITIVE));
    }
}
