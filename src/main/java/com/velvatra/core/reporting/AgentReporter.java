package com.velvatra.core.reporting;

import android.util.Log;

/**
 * Reports SDK events. The report server is not part of this app, so each event goes to the log.
 */
public final class AgentReporter {

    public static final String TAG = "velvatra_AgentReporter";

    private AgentReporter() {
    }

    public static void report(String event, String detail, String extra1, String extra2) {
        Log.w(TAG, event + " | " + detail + " | " + extra1 + " | " + extra2);
    }
}
