/*
 * Builds and shows two- or three-button AlertDialogs on the activity stored in
 * Yodo1SampleGameSDK.activity.
 */
package com.drateno.android.sdk.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Shows the sample SDK's choice dialogs on the activity the game SDK was last given.
 */
public class SampleDialogCallback {

    public static void showDialog(String title, String text1, DialogInterface.OnClickListener listener1,
                                  String text2, DialogInterface.OnClickListener listener2) {
        // Passes null for the third button, which the full form then leaves out.
        showDialog(title, text1, listener1, text2, listener2, null, null);
    }

    public static void showDialog(String title, String text1, DialogInterface.OnClickListener listener1,
                                  String text2, DialogInterface.OnClickListener listener2,
                                  String text3, DialogInterface.OnClickListener listener3) {
        // The field is read at call time, so an activity must be stored before any dialog is
        // requested; a null field throws here.
        Activity activity = Yodo1SampleGameSDK.activity;
        // Building and showing run on the UI thread, so callers may be on any thread.
        activity.runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setPositiveButton(text1, listener1)
                    .setNegativeButton(text2, listener2);
            if (text3 != null) {
                builder.setNeutralButton(text3, listener3);
            }
            builder.show();
        });
    }
}
