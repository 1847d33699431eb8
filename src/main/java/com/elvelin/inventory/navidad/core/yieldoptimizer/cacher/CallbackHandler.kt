package com.elvelin.inventory.navidad.core.yieldoptimizer.cacher

import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.events.types.AdInfo
import com.elvelin.inventory.navidad.core.yieldoptimizer.YoLog
import com.elvelin.inventory.navidad.core.yieldoptimizer.toLogString

import kotlin.time.Duration

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Encapsula el estado del callback de un callsite.
 *
 * Entrega a lo sumo una respuesta por armado: la primera entre loaded,
 * failed o cancel; el resto se ignora. La entrega corre en [mainDispatcher].
 *
 * El timer es un `kotlinx.coroutines.Job`, cancelado al responder o cancelar.
 *
 * [logId] se incluye en cada mensaje de log; vacio = sin identificador.
 */
internal class CallbackHandler(
    private val scope: CoroutineScope,
    private val mainDispatcher: CoroutineDispatcher,
    /** Canal del worker. */
    private val workerChannel: SendChannel<CacherMessage>,
    private val logId: String = "",
) {
    /**
     * The callback is kept after a dispatch; pending alone decides whether another dispatch goes
     * through until start re-arms it.
     */
    private var callback: AdLoadCallback? = null
    private var pending: Boolean = false
    private var timerJob: Job? = null

    /**
     * Arma el callback pendiente y, con `notificationTimeout != null`, su
     * timer, que al vencer despacha `onAdLoadFailed`. Re-arma y reemplaza lo previo.
     */
    fun start(callback: AdLoadCallback, notificationTimeout: Duration?) {
        // Cancelling first leaves at most one timer per armed callback, so an earlier timer does
        // not outlive the re-arm.
        cancelTimer()
        this.callback = callback
        this.pending = true
        if (notificationTimeout != null) {

            logInternal("startCallbackTimer: $logId, timeout=${notificationTimeout.toLogString()}")
            timerJob = scope.launch {
                delay(notificationTimeout)
                logInternal("callbackTimeout: $logId")
                // Nothing arrived in time, so the user hears of a failure now.
                dispatchFailed(A11AdLoadError("Notification timeout"))
            }
        }
    }

    /** ¿Hay un callback pendiente de entrega? */
    fun isPending(): Boolean = pending

    /**
     * Respuesta al usuario: despacha `onAdLoaded` y desarma el timer.
     * No-op si ya hubo una respuesta o cancel.
     */
    fun dispatchLoaded(adInfo: AdInfo, adapter: AdAdapter) {
        val cb = callback ?: return
        if (!pending) return

        logInternal("dispatchLoaded: $logId")

        // pending is cleared before the launch, so a second dispatch returns early even if
        // onAdLoaded has not run yet.
        pending = false
        cancelTimer()
        // cb was captured above, so a later cancel does not stop this delivery on mainDispatcher.
        scope.launch(mainDispatcher) { cb.onAdLoaded(adInfo, adapter) }
    }

    /** Respuesta al usuario: `onAdLoadFailed`. No-op si ya hubo respuesta. */
    fun dispatchFailed(error: A11AdLoadError) {
        val cb = callback ?: return
        if (!pending) return
        logInternal("dispatchFailed: $logId, error=$error")
        pending = false
        cancelTimer()
        scope.launch(mainDispatcher) { cb.onAdLoadFailed(error) }
    }

    /**
     * Cancela: desarma el timer y descarta sin despachar (ni loaded ni
     * failed).
     */
    fun cancel() {
        cancelTimer()
        // Clearing callback makes later dispatch calls return at the null check until start runs
        // again.
        pending = false
        callback = null
    }

    private fun cancelTimer() {
        // Cancelling a finished or already-cancelled job has no effect, so this can run
        // repeatedly.
        timerJob?.cancel()
        timerJob = null
    }

    private fun logInternal(log: String) {
        YoLog.d("CallbackHandler", log)
    }
}
