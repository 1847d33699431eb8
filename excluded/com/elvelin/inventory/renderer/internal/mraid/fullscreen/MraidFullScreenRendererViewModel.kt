/*
 * Drives a fullscreen MRAID ad screen from an ad session looked up by id, exposing display
 * settings, the ad view and flows for close-button visibility, a skip dialog and activity
 * finishing. The screen reports lifecycle and user actions through onEvent, which pauses or
 * resumes both the view and the close-button delay scheduler. It also moves between states that
 * block closing, offer a skip confirmation or finish. Finishing cleans up the view, releases the
 * session and sends Closed to the session's receiver, and clearing the view model also drops the
 * session from the registry.
 */
package com.elvelin.inventory.renderer.internal.mraid.fullscreen

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elvelin.inventory.renderer.api.RenderingOrientation
import com.elvelin.inventory.renderer.internal.mraid.events.MraidEvent
import com.elvelin.inventory.renderer.internal.mraid.view.MraidSingleViewManager
import com.elvelin.inventory.renderer.utils.PlaybackHook
import com.elvelin.inventory.renderer.utils.PlaybackProgressHookScheduler
import com.elvelin.inventory.renderer.utils.logger.RLog
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class MraidFullScreenRendererViewModel(sessionId: String?) : ViewModel() {
  /**
   * Null when no id is given or the registry holds nothing for it; every session-dependent branch
   * below checks for this.
   */
  private val session = if (sessionId != null) MraidFullscreenAdSessionRegistry.get(sessionId) else null

  data class UiSettings(
    val isIgnoreSafeArea: Boolean = true,
    val targetOrientation: RenderingOrientation? = null
  )

  private var isCompleted = false

  /**
   * Missing session settings fall back to defaults, and a null isIgnoreSafeArea still becomes
   * true.
   */
  val settings: UiSettings = session?.settings?.let {
    UiSettings(
      isIgnoreSafeArea = it.isIgnoreSafeArea ?: true,
      targetOrientation = it.orientation
    )
  } ?: UiSettings()

  val mraidWebView: MraidSingleViewManager? = session?.view

  // Reveals the close button once the configured delay has elapsed.
  private val playbackHookScheduler = PlaybackProgressHookScheduler(
    scope = viewModelScope,
    PlaybackHook(
      timeMs = session?.settings?.showCloseButtonAfter?.inWholeMilliseconds,
      onTrigger = { _isCloseEnabled.value = true }
    )
  )

  private val _isCloseEnabled = MutableStateFlow(false)
  val isCloseEnabled = _isCloseEnabled.asStateFlow()

  private val _showSkipDialog = MutableStateFlow(false)
  val showSkipDialog = _showSkipDialog.asStateFlow()

  /**
   * With no session this starts as true, signalling the screen to close at once.
   */
  val finishActivity: StateFlow<Boolean> = session?.isReleased() ?: MutableStateFlow(true)

  init {
    // Routes close requests from the session through the same skip-dialog logic as the on-screen
    // button.
    session?.onCloseRequest = { onEvent(Event.OnCloseButtonClicked) }
  }

  override fun onCleared() {
    session?.view?.cleanup()
    session?.release()
    session?.id?.let { MraidFullscreenAdSessionRegistry.remove(it) }
  }

  fun onEvent(event: Event) {
    log("$event")
    when (event) {
      Event.OnForeground -> {
        // Playback stays paused while the skip dialog is open; only OnSkipCanceled resumes it
        // then.
        if (_showSkipDialog.value) return
        session ?: return
        session.view.onResume()
        playbackHookScheduler.onPlay()
      }
      Event.OnBackground -> {
        session ?: return
        session.view.onPause()
        playbackHookScheduler.onPause()
      }
      Event.OnRewardReceived -> {
        session ?: return
        if (isCompleted) return
        isCompleted = true
        _isCloseEnabled.value = true
      }
      Event.OnCloseButtonClicked -> {
        session ?: return
        // Before a reward arrives, closing asks for confirmation when the skip dialog is enabled;
        // after it, the ad closes directly.
        if (session.settings.isSkipDialogEnabled && !isCompleted) {
          _showSkipDialog.value = true
        } else finish()
      }
      Event.OnSkipDialogShown -> {
        session ?: return
        session.view.onPause()
        playbackHookScheduler.onPause()
      }
      Event.OnSkipConfirmed -> {
        finish()
      }
      Event.OnSkipCanceled -> {
        _showSkipDialog.value = false
        session ?: return
        session.view.onResume()
        playbackHookScheduler.onPlay()
      }
      Event.OnBackPressed -> {
        session ?: return
        // Back first dismisses an open dialog, and is ignored while the close button is still
        // hidden.
        when {
          _showSkipDialog.value -> _showSkipDialog.value = false
          _isCloseEnabled.value -> when {
            session.settings.backPressEnabled && isCompleted -> finish()
            session.settings.isSkipDialogEnabled -> _showSkipDialog.value = true
            else -> finish()
          }
        }
      }
    }
  }

  private fun finish() {
    val session = session ?: return
    session.view.cleanup()
    session.release()
    session.receiver.send(MraidEvent.Closed)
  }

  private fun log(msg: String) {
    RLog.v(RLog.Tag.MRAID, "[MraidFullScreenRendererViewModel] $msg")
  }

  sealed interface Event {
    data object OnForeground : Event
    data object OnBackground : Event
    data object OnBackPressed : Event
    data object OnCloseButtonClicked : Event
    data object OnSkipDialogShown : Event
    data object OnSkipConfirmed : Event
    data object OnSkipCanceled : Event
    data object OnRewardReceived : Event
  }
}
