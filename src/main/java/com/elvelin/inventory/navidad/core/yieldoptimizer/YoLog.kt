package com.elvelin.inventory.navidad.core.yieldoptimizer

import android.util.Log
import kotlin.time.Duration

/** The yield optimizer's log: Android log tag "yo/<component>". */
object YoLog {
    fun d(component: String, msg: String) {
        Log.d("yo/$component", msg)
    }

    fun e(component: String, msg: String) {
        Log.e("yo/$component", msg)
    }
}

fun Duration.toLogString(): String = "${inWholeMilliseconds}ms"
