/*
 * Sorts a thread into a category string by checking its lowercased name against an ordered list of
 * prefix, substring and exact-name tests, where the first match wins. Names beginning with "pool-"
 * or "thread-" are refined further by scanning the thread's current stack trace for keywords in
 * class or method names, falling back to plain "pool" or "thread". Any name that matches nothing
 * becomes "other". No state is kept, so each call stands on its own.
 */
package com.elvelin.felis.core.threadstatistics

import javax.inject.Inject

/**
 * This class is dedicated to identify to what
 * caller a thread belongs to from outside.
 */
class ThreadIdentifier @Inject constructor() {

    /**
     * Order decides overlapping cases: "cb-firebase" hits the "firebase" substring test before the
     * "cb" prefix test, so it returns "firebase", not "chartboost".
     */
    fun getThreadCategory(thread: Thread): String {
        // Lowercasing makes every test case-insensitive, so "Lottie-3" and "LOTTIE-3" both map to
        // "lottie".
        val lowercaseName = thread.name.lowercase()
        return when {
            lowercaseName.startsWith("lottie-") -> "lottie"
            lowercaseName.startsWith("queue-") -> "appsflyer"
            lowercaseName.contains("firebase") -> "firebase"
            // This prefix test catches any name that begins with these two letters, so every
            // substring test placed after it never sees such names.
            lowercaseName.startsWith("cb") -> "chartboost"
            lowercaseName.startsWith("backgroundhandlerthread") -> "bidmachine"
            lowercaseName.contains("fyber") -> "fyber"
            lowercaseName.contains("iaconcurrencyutil") -> "fyber"
            lowercaseName.contains("eventcollectorhandlerthread") -> "fyber"
            lowercaseName.contains("iron") -> "ironsource"
            lowercaseName.contains("networkservice") -> "ironsource"
            lowercaseName.contains("eventthread") -> "ironsource"
            lowercaseName.contains("isadplayer") -> "ironsource"
            lowercaseName == "publisher-callbacks" -> "ironsource"
            lowercaseName == "tt" -> "ironsource"
            lowercaseName == "javabridge" -> "ironsource"
            lowercaseName.contains("mediationbackground") -> "ironsource"
            lowercaseName.contains("adapterbackground") -> "ironsource"
            lowercaseName.contains("adworker") -> "google"
            lowercaseName.contains("applovin") -> "applovin"
            lowercaseName.contains("bugsnag") -> "bugsnag"
            lowercaseName.contains("mbridge") -> "mobvista"
            lowercaseName.contains("mb-") -> "mobvista"
            lowercaseName.contains("mb_") -> "mobvista"
            lowercaseName.startsWith("rv-") -> "mobvista"
            lowercaseName.startsWith("loader:") -> "mobvista"
            lowercaseName == "networkdispatcher" -> "mobvista"
            lowercaseName == "nwtthreadpool" -> "mobvista"
            lowercaseName == "socketthreadpool" -> "mobvista"
            lowercaseName == "report_timer" -> "mobvista"
            lowercaseName == "commonthreadpool" -> "mobvista"
            lowercaseName.contains("fyber") -> "fyber"
            lowercaseName.contains("billing") -> "billing"
            lowercaseName.contains("exo") -> "exoplayer"
            lowercaseName.contains("okhttp") -> "okhttp"
            lowercaseName.startsWith("tim-") -> "inmobi"
            lowercaseName.startsWith("imagereader-") -> "inmobi"
            lowercaseName == "lthread" -> "inmobi"
            lowercaseName == "configbootstraphandler" -> "inmobi"
            lowercaseName == "pinghandlerthread" -> "inmobi"
            lowercaseName == "threadpoolforeg" -> "inmobi"
            lowercaseName == "yc" -> "inmobi"
            // The stack-trace lookups come late, so any earlier name rule takes precedence over
            // them.
            lowercaseName.startsWith("binder") -> "binder"
            // The stack trace is read from the live thread at call time, so the result depends on
            // what that thread happens to be running then. An empty trace falls back to "pool".
            lowercaseName.startsWith("pool-") -> identifyPool(thread.stackTrace)
            lowercaseName.startsWith("thread-") -> identifyThread(thread.stackTrace)
            lowercaseName.startsWith("asynctask") -> "asynctask"
            lowercaseName.startsWith("timer-") -> "timer"
            lowercaseName.startsWith("gads-") -> "gads"
            else -> "other"
        }
    }

    /**
     * The keywords are tried in order, and each one is checked against every frame; the first
     * keyword found anywhere decides the label.
     */
    private fun identifyPool(stackTrace: Array<StackTraceElement>): String {
        return when {
            stackTrace.contains("appsflyer") -> "pool-appsflyer"
            stackTrace.contains("amazon") -> "pool-amazon"
            stackTrace.contains("chartboost") -> "pool-chartboost"
            stackTrace.contains("kidoz") -> "pool-kidoz"
            stackTrace.contains("unity3d") -> "pool-applifier"
            else -> "pool"
        }
    }

    private fun identifyThread(stackTrace: Array<StackTraceElement>): String {
        return when {
            stackTrace.contains("okhttp") -> "thread-okhttp"
            stackTrace.contains("exoplayer") -> "thread-exoplayer"
            stackTrace.contains("kidoz") -> "thread-kidoz"
            stackTrace.contains("applovin") -> "thread-applovin"
            else -> "thread"
        }
    }

    /**
     * Substring match on a frame's class name or method name only. An empty array gives false.
     */
    private fun Array<StackTraceElement>.contains(keyword: String): Boolean {
        return any { it.className.contains(keyword) || it.methodName.contains(keyword) }
    }
}
