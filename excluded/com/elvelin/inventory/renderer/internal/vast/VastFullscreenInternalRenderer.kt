/*
 * Renders a VAST ad full screen. load prepares a VastController from the activity's orientation,
 * screen size and optional OM controller. show registers a session holding that controller and
 * launches a separate activity with the session's id. The same event receiver is handed to the
 * session, so its events update state and reach the listener here. Failures and cleanup remove the
 * session from the registry and drop the controller, returning the state to IDLE.
 */
package com.elvelin.inventory.renderer.internal.vast

import android.app.Activity
import android.content.res.Configuration
import com.elvelin.inventory.renderer.api.RendererError
import com.elvelin.inventory.renderer.api.RendererErrorCode
import com.elvelin.inventory.renderer.internal.common.FullscreenInternalRenderer
import com.elvelin.inventory.renderer.internal.common.RendererListener
import com.elvelin.inventory.renderer.internal.common.RendererSettings
import com.elvelin.inventory.renderer.internal.vast.controller.VastController
import com.elvelin.inventory.renderer.internal.vast.events.VastEvent
import com.elvelin.inventory.renderer.internal.vast.events.VastEventReceiver
import com.elvelin.inventory.renderer.internal.vast.fullscreen.VastFullscreenAdSession
import com.elvelin.inventory.renderer.internal.vast.fullscreen.VastFullscreenAdSessionRegistry
import com.elvelin.inventory.renderer.internal.vast.fullscreen.VastFullscreenRendererActivity
import com.elvelin.inventory.renderer.internal.vast.om.OMController
import com.elvelin.inventory.renderer.internal.vast.parser.model.Orientation
import com.elvelin.inventory.renderer.internal.vast.parser.picker.VastCreativePicker
import com.elvelin.inventory.renderer.utils.logger.RLog
import kotlinx.coroutines.CoroutineScope

internal class VastFullscreenInternalRenderer(
    private val scope: CoroutineScope,
    private val settings: RendererSettings,
    private val listener: RendererListener,
) : FullscreenInternalRenderer {
    override var state: FullscreenInternalRenderer.State = FullscreenInternalRenderer.State.IDLE
        private set

    /**
     * Set in load and cleared in cleanup; the receiver treats null as meaning the renderer has
     * been cleaned up.
     */
    var vastController: VastController? = null

    /**
     * Exists only between launchActivity and cleanup, and its id is the registry key passed to the
     * fullscreen activity.
     */
    private var fullscreenAdSession: VastFullscreenAdSession? = null

    private val receiver =
        VastEventReceiver(scope) { event ->
            log("event=$event")

            // Events arriving while no controller is held are dropped, so nothing reaches the
            // listener after cleanup.
            vastController?.let {
                // Controller is available, proceed
            } ?: run {
                log("Received event after controller is cleaned up. Ignoring.")
                return@VastEventReceiver
            }

            when (event) {
                // Handle loading event
                is VastEvent.LoadFailed -> {
                    // Cleanup before the callback also unregisters any session, so the listener
                    // sees an IDLE renderer with no controller.
                    cleanup()
                    listener.onLoadFailed(event.error)
                }
                VastEvent.Loaded -> {
                    state = FullscreenInternalRenderer.State.LOADED
                    listener.onLoaded()
                }

                // Handle errors
                is VastEvent.ShowFailed -> {
                    cleanup()
                    listener.onShowFailed(event.error)
                }

                // Lifecycle events
                VastEvent.Shown -> {
                    state = FullscreenInternalRenderer.State.SHOWN
                    listener.onShown()
                }
                VastEvent.Clicked -> listener.onClicked()
                VastEvent.Completed -> listener.onCompleted()

                // Close event
                VastEvent.Closed -> {
                    // Closed only informs the listener; the session stays registered until
                    // cleanup.
                    listener.onClosed()
                }
            }
        }

    init {
        log("Created with settings=$settings")
    }

    override fun load(
        activity: Activity,
        content: String,
    ) {
        state = FullscreenInternalRenderer.State.LOADING

        // Orientations other than portrait and landscape map to UNSPECIFIED, and the picker also
        // receives the screen size in pixels.
        val orientation =
            when (activity.resources.configuration.orientation) {
                Configuration.ORIENTATION_PORTRAIT -> Orientation.PORTRAIT
                Configuration.ORIENTATION_LANDSCAPE -> Orientation.LANDSCAPE
                else -> Orientation.UNSPECIFIED
            }

        val creativePicker =
            VastCreativePicker(
                orientation = orientation,
                screenWidthPx = activity.resources.displayMetrics.widthPixels,
                screenHeightPx = activity.resources.displayMetrics.heightPixels,
            )

        val omController =
            if (settings.omSettings.omRequired) {
                OMController(
                    settings = settings.omSettings,
                    scope = scope,
                ).also { omController ->
                    omController.initController(activity)
                }
            } else {
                null
            }

        val controller =
            VastController(
                activity,
                creativePicker,
                omController,
                settings,
                receiver,
                scope,
            )

        // Stored before parsing begins, so the receiver does not discard the controller's first
        // event.
        vastController = controller

        controller.preprocessContentAsync(content)
    }

    override fun show(activity: Activity) {
        // The ad is shown only when a controller exists and the state is LOADED; a shown ad is
        // refused as ALREADY_SHOWN. In every other case the run block reports NOT_LOADED through
        // the listener.
        vastController?.takeIf {
            // SHOWN passes this filter so it reaches the ALREADY_SHOWN branch below. IDLE and
            // LOADING yield null and fall to the NOT_LOADED branch.
            state == FullscreenInternalRenderer.State.LOADED || state == FullscreenInternalRenderer.State.SHOWN
        }?.also { controller ->

            // Check if the ad fullscreen session has already been shown
            if (state == FullscreenInternalRenderer.State.SHOWN) {
                val error = RendererError(type = RendererErrorCode.ALREADY_SHOWN)
                // report error via callback
                listener.onShowFailed(error)
                // Returns from show itself, so no second session or activity is launched.
                return
            }

            // SHOWN is set before launching, so a repeated show call gets ALREADY_SHOWN even
            // before the Shown event arrives.
            state = FullscreenInternalRenderer.State.SHOWN
            // Start the fullscreen activity to display the ad
            launchActivity(activity, controller)
        } ?: run {
            // If controller is not available or not loaded, report error via callback
            val error = RendererError(type = RendererErrorCode.NOT_LOADED)
            listener.onShowFailed(error)
        }
    }

    override fun cleanup() {
        // The session is removed from the registry before the reference is dropped, since
        // afterwards its id would no longer be known here.
        fullscreenAdSession?.let {
            VastFullscreenAdSessionRegistry.remove(it.id)
        }
        fullscreenAdSession = null

        vastController?.cleanup()
        vastController = null
        state = FullscreenInternalRenderer.State.IDLE
    }

    /**
     * Registers a fullscreen session for the controller and starts the activity that renders it.
     */
    private fun launchActivity(
        activity: Activity,
        controller: VastController,
    ) {
        // The session carries the controller, settings and this renderer's receiver. Putting it in
        // the registry makes it reachable by id from the activity started below.
        fullscreenAdSession =
            VastFullscreenAdSession(
                vastController = controller,
                settings = settings,
                eventReceiver = receiver,
            )
                .also {
                    VastFullscreenAdSessionRegistry.put(it)
                }

        // The non-null assertion holds because the session was assigned just above.
        VastFullscreenRendererActivity.launch(context = activity, sessionId = fullscreenAdSession!!.id)
    }

    private fun log(msg: String) {
        RLog.d(RLog.Tag.VAST, "[VastAdRenderer] $msg")
    }
}
