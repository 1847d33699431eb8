package com.elvelin.inventory.navidad.ads.util

import com.elvelin.inventory.navidad.core.selection.AdSelectorController
import com.elvelin.sirius.api.AdInfo
import com.elvelin.sirius.api.BestLoadedAdListener
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Watches the best-loaded observer of [AdSelectorController] and forwards each
 * best-loaded info to the host's [BestLoadedAdListener].
 *
 * Notifications are launched in [appScope] on [mainDispatcher].
 */
class BestLoadedAdRelay(
    private val appScope: CoroutineScope,
    private val mainDispatcher: CoroutineDispatcher,
    selectorController: AdSelectorController,
) {
    /** Last best-loaded info received from the selector; `null` before the first. */
    @Volatile
    var current: AdInfo? = null
        private set

    /**
     * The host's listener. Assigning it immediately replays the current
     * best-loaded info, if any, to the newly attached listener.
     */
    var listener: BestLoadedAdListener? = null
        set(value) {
            field = value
            // Assigning null only detaches. Replay happens only for a non-null listener when an
            // info has already arrived.
            value?.let { attached -> current?.let { info -> dispatch(attached, info) } }
        }

    init {
        selectorController.setBestLoadedAdObserver { info ->
            current = info
            // `current` is stored before dispatch, so a listener attached afterwards still gets
            // this info replayed.
            listener?.let { dispatch(it, info) }
        }
    }

    private fun dispatch(listener: BestLoadedAdListener, info: AdInfo) {
        // The listener and info are captured when launched, so a listener replaced before the
        // coroutine runs still receives this info.
        appScope.launch(mainDispatcher) { listener.notify(info) }
    }
}
