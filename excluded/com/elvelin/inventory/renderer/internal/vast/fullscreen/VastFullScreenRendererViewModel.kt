/*
 * Backs a fullscreen VAST ad screen by looking up its ad session in the registry by id and
 * exposing UI settings, close-button, skip-dialog and finish flags as state flows. In init it
 * collects the controller's events and state into collectors given this view model. A playback
 * hook turns the close button on at a configured position. onEvent maps screen events to pausing
 * or resuming playback, showing the skip dialog or finishing. When the view model is cleared, it
 * cleans up the controller, releases the session and removes it from the registry.
 */
package com.elvelin.inventory.renderer.internal.vast.fullscreen

import android.view.View
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elvelin.inventory.renderer.api.RenderingOrientation
import com.elvelin.inventory.renderer.internal.vast.controller.VastController
import com.elvelin.inventory.renderer.internal.vast.events.VastEvent
import com.elvelin.inventory.renderer.internal.vast.player.events.VastVideoEvent
import com.elvelin.inventory.renderer.utils.PlaybackHook
import com.elvelin.inventory.renderer.utils.PlaybackProgressHookScheduler
import com.elvelin.inventory.renderer.utils.logger.RLog
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

internal class VastFullScreenRendererViewModel(
    sessionId: String?
) : ViewModel() {
    /**
     * Null when no id is given or the registry has no session for it, and then every handler below
     * does nothing.
     */
    private val session = sessionId?.let { VastFullscreenAdSessionRegistry.get(it) }
    /**
     * Without session settings the defaults are used, and a null isIgnoreSafeArea also becomes
     * true.
     */
    val settings = session?.settings?.let {
        UiSettings(
            isIgnoreSafeArea = it.isIgnoreSafeArea ?: true,
            targetOrientation = it.orientation
        )
    } ?: UiSettings()

    /**
     * The hook's position is showCloseButtonAfter in milliseconds, or null when that setting is
     * absent, and its action enables the close button.
     */
    private val playbackHookScheduler = PlaybackProgressHookScheduler(
        viewModelScope,
        PlaybackHook(
            videoPosition = session?.settings?.showCloseButtonAfter?.inWholeMilliseconds,
            action = {
                _isCloseEnabled.value = true
            }
        )
    )
    /**
     * Never set in this class, but read by the close and back-press rules to decide between
     * finishing and asking for skip confirmation.
     */
    internal var isCompleted = false
    private val _isCloseEnabled = MutableStateFlow(false)
    val isCloseEnabled: StateFlow<Boolean> = _isCloseEnabled.asStateFlow()
    private val _showSkipDialog = MutableStateFlow(false)
    val showSkipDialog = _showSkipDialog.asStateFlow()
    /**
     * With no session this is already true, so the screen is told to finish at once.
     */
    val finishActivity: StateFlow<Boolean> = session?.isReleased ?: MutableStateFlow(true)

    init {
        // collectLatest cancels the previous collector call when a new value arrives, and both
        // jobs stop when viewModelScope is cancelled on clear.
        viewModelScope.launch {
            session?.controller?.events?.collectLatest(VastEventCollector(this@VastFullScreenRendererViewModel))
        }

        viewModelScope.launch {
            session?.controller?.state?.collectLatest(VastStateCollector(this@VastFullScreenRendererViewModel))
        }
    }

    /**
     * remove also calls release on the removed session, so release runs twice on this path.
     */
    override fun onCleared() {
        session?.controller?.cleanup()
        session?.release()
        session?.id?.let {
            VastFullscreenAdSessionRegistry.remove(it)
        }
    }

    fun onCloseButtonLayout(closeButton: View) {
        session?.controller?.setCloseButtonView(closeButton)
    }

    fun getControllerContent(): View? = session?.controller?.showContent()

    fun onEvent(event: Event) {
        log(event.toString())
        when (event) {
            Event.OnBackground -> {
                session?.let {
                    playbackHookScheduler.onPause()
                }
            }

            Event.OnForeground -> {
                // Stays paused while the skip dialog is open, and OnSkipCanceled resumes it
                // instead.
                if (_showSkipDialog.value) return
                session?.let {
                    playbackHookScheduler.onPlay()
                }
            }

            // Example: video showing, not completed and skip dialog enabled shows the dialog;
            // after completion the same click finishes.
            Event.OnCloseButtonClicked -> session?.let {
                if (it.controller.state.value == VastController.State.VIDEO_SHOWING &&
                    !isCompleted && it.settings.isSkipDialogEnabled
                ) {
                    _showSkipDialog.value = true
                } else {
                    finish()
                }
            }

            Event.OnSkipDialogShown -> session?.apply {
                controller.rendererView.onPause()
                playbackHookScheduler.onPause()
            }

            Event.OnSkipConfirmed -> {
                _showSkipDialog.value = false
                session?.controller?.onVideoEvent(VastVideoEvent.VIDEO_SKIPPED)
            }

            Event.OnSkipCanceled -> {
                _showSkipDialog.value = false
                session?.apply {
                    controller.rendererView.onResume()
                    playbackHookScheduler.onPlay()
                }
            }

            // Closes an open dialog first, and is ignored until the close button is enabled; then
            // it finishes, asks to skip or finishes.
            Event.OnBackPressed -> {
                session?.apply {
                    if (_showSkipDialog.value) {
                        _showSkipDialog.value = false
                    } else if (_isCloseEnabled.value) {
                        if (settings.backPressEnabled && isCompleted) {
                            finish()
                        } else if (settings.isSkipDialogEnabled) {
                            _showSkipDialog.value = true
                        } else {
                            finish()
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends VIDEO_CLOSED before Closed, then cleans up and releases, leaving the session in the
     * registry until onCleared.
     */
    internal fun finish() {
        session?.also {
            it.controller.onVideoEvent(VastVideoEvent.VIDEO_CLOSED)
            it.receiver.send(VastEvent.Closed)
            it.controller.cleanup()
            it.release()
        }
    }

    private fun log(msg: String) {
        RLog.v(RLog.Tag.VAST, "[VastFullScreenRendererViewModel] $msg")
    }

    sealed interface Event {
        data object OnBackPressed : Event
        data object OnCloseButtonClicked : Event
        data object OnSkipDialogShown : Event
        data object OnSkipConfirmed : Event
        data object OnSkipCanceled : Event
        data object OnForeground : Event
        data object OnBackground : Event
    }

    data class UiSettings(
        val isIgnoreSafeArea: Boolean = true,
        val targetOrientation: RenderingOrientation? = null
    )
}
