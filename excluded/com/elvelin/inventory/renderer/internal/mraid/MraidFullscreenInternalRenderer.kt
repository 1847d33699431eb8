/*
 * Renders an MRAID ad in a fullscreen activity. load() builds one view manager; show() registers a
 * MraidFullscreenAdSession and launches MraidFullscreenRendererActivity with its id. An
 * MraidEventReceiver maps view events to state and RendererListener callbacks. preloadInBackground
 * decides whether rendering starts in load(), with onLoaded following the view's Loaded event, or
 * in show(), with onLoaded reported at once. Load and show failures call cleanup(), which removes
 * the registry entry, releases the view manager and returns to IDLE, while Closed only notifies
 * the listener.
 */
package com.elvelin.inventory.renderer.internal.mraid

import android.app.Activity

import com.elvelin.inventory.renderer.api.RendererError
import com.elvelin.inventory.renderer.api.RendererErrorCode
import com.elvelin.inventory.renderer.internal.common.FullscreenInternalRenderer
import com.elvelin.inventory.renderer.internal.common.RendererListener
import com.elvelin.inventory.renderer.internal.common.RendererSettings
import com.elvelin.inventory.renderer.internal.mraid.events.MraidEvent
import com.elvelin.inventory.renderer.internal.mraid.events.MraidEventReceiver
import com.elvelin.inventory.renderer.internal.mraid.fullscreen.MraidFullscreenAdSession
import com.elvelin.inventory.renderer.internal.mraid.fullscreen.MraidFullscreenAdSessionRegistry
import com.elvelin.inventory.renderer.internal.mraid.fullscreen.MraidFullscreenRendererActivity
import com.elvelin.inventory.renderer.internal.mraid.view.MraidSingleViewManager
import com.elvelin.inventory.renderer.utils.logger.RLog

import kotlinx.coroutines.CoroutineScope

internal class MraidFullscreenInternalRenderer(
    private val scope: CoroutineScope,
    private val settings: RendererSettings,
    private val listener: RendererListener,
) : FullscreenInternalRenderer {
    /**
     * The same receiver is handed to the view manager and the fullscreen session, so events from
     * both arrive here.
     */
    private val receiver =
        MraidEventReceiver(scope) { event ->
            log("event=$event")

            // Events arriving after cleanup() are dropped so a released view cannot change state
            // or call the listener.
            if (viewManager == null) {
                log("Received event after viewManager is cleaned up. Ignoring.")
                return@MraidEventReceiver
            }

            when (event) {
                is MraidEvent.LoadFailed -> {
                    cleanup()
                    listener.onLoadFailed(event.error)
                }
                MraidEvent.Loaded -> {
                    // Without preloading, load() already reported onLoaded and the view renders
                    // only in show(), so its Loaded event leaves the SHOWN state and the listener
                    // alone.
                    if (state == FullscreenInternalRenderer.State.SHOWN) {
                        return@MraidEventReceiver
                    }
                    state = FullscreenInternalRenderer.State.LOADED
                    listener.onLoaded()
                }

                is MraidEvent.ShowFailed -> {
                    cleanup()
                    listener.onShowFailed(event.error)
                }
                // There is no expanded view here, so every Shown sets SHOWN and notifies the
                // listener.
                MraidEvent.Shown -> {
                    state = FullscreenInternalRenderer.State.SHOWN
                    listener.onShown()
                }

                MraidEvent.Clicked -> listener.onClicked()
                MraidEvent.OnRewardReceived -> listener.onCompleted()

                // Closing only reports onClosed. State stays SHOWN, so a later show() fails with
                // ALREADY_SHOWN until cleanup() resets it.
                MraidEvent.Closed -> listener.onClosed()

                // Expand and UseCustomClose are ignored by the fullscreen renderer.
                MraidEvent.Expand -> Unit
                MraidEvent.UseCustomClose -> Unit
            }
        }

    /**
     * Set by show() and cleared, together with its registry entry, in cleanup().
     */
    private var fullscreenAdSession: MraidFullscreenAdSession? = null
    private var viewManager: MraidSingleViewManager? = null

    /**
     * Declared without an initializer and assigned in init, so every instance starts IDLE.
     */
    override var state: FullscreenInternalRenderer.State
        private set

    init {
        log("Created with settings=$settings")
        state = FullscreenInternalRenderer.State.IDLE
    }

    override fun load(activity: Activity, content: String) {
        state = FullscreenInternalRenderer.State.LOADING

        viewManager = MraidSingleViewManager(
            activity,
            content,
            isExpandedView = false,
            scope,
            receiver,
            settings,
        )

        // With preloading, state stays LOADING until the view's Loaded event sets LOADED. Without
        // it, onLoaded fires now and state stays LOADING until show().
        if (settings.preloadInBackground) {
            viewManager?.render()
        } else {
            listener.onLoaded()
        }
    }

    /**
     * Fails with NOT_LOADED when no view manager exists and with ALREADY_SHOWN on a repeated call,
     * rather than showing the ad again.
     */
    override fun show(activity: Activity) {
        val viewManager = this.viewManager
        if (viewManager == null) {
            listener.onShowFailed(RendererError(RendererErrorCode.NOT_LOADED))
            return
        }

        if (state == FullscreenInternalRenderer.State.SHOWN) {
            listener.onShowFailed(RendererError(RendererErrorCode.ALREADY_SHOWN))
            return
        }

        // Set before launch and render so a deferred render's Loaded event is ignored and a second
        // show() is rejected.
        state = FullscreenInternalRenderer.State.SHOWN

        // The activity is launched before the view is shown or rendered. With preloading, onShown
        // fires right after the launch request; otherwise the view's Shown event reports it.
        launchActivity(activity, viewManager)

        if (settings.preloadInBackground) {
            viewManager.onShow()
            listener.onShown()
        } else {
            viewManager.render()
        }
    }

    override fun cleanup() {
        // Removes the session's registry entry by id, then releases the view manager.
        fullscreenAdSession?.let { MraidFullscreenAdSessionRegistry.remove(it.id) }
        fullscreenAdSession = null
        viewManager?.cleanup()
        viewManager = null
        state = FullscreenInternalRenderer.State.IDLE
    }

    private fun launchActivity(activity: Activity, mraidSingleViewManager: MraidSingleViewManager) {
        val session = MraidFullscreenAdSession(mraidSingleViewManager, settings, receiver)
        this.fullscreenAdSession = session
        MraidFullscreenAdSessionRegistry.put(session)
        MraidFullscreenRendererActivity.launch(activity, session.id)
    }

    private fun log(msg: String) = RLog.d(RLog.Tag.MRAID, "[MraidFullscreenInternalRenderer] $msg")
}
