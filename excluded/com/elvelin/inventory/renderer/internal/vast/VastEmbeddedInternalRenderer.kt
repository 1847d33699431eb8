/*
 * Renders a VAST ad inline. load builds a VastController from the activity's orientation and
 * screen size and starts parsing the content, and show hands back the controller's view. One
 * receiver takes controller events, moves the state and forwards each event to the listener. Load
 * and show failures tear the controller down through cleanup.
 */
package com.elvelin.inventory.renderer.internal.vast

import android.app.Activity
import android.content.res.Configuration
import android.view.View
import com.elvelin.inventory.renderer.api.RendererError
import com.elvelin.inventory.renderer.api.RendererErrorCode
import com.elvelin.inventory.renderer.internal.common.EmbeddedInternalRenderer
import com.elvelin.inventory.renderer.internal.common.RendererListener
import com.elvelin.inventory.renderer.internal.common.RendererSettings
import com.elvelin.inventory.renderer.internal.vast.controller.VastController
import com.elvelin.inventory.renderer.internal.vast.events.VastEvent
import com.elvelin.inventory.renderer.internal.vast.events.VastEventReceiver
import com.elvelin.inventory.renderer.internal.vast.om.OMController
import com.elvelin.inventory.renderer.internal.vast.parser.model.Orientation
import com.elvelin.inventory.renderer.internal.vast.parser.picker.VastCreativePicker
import com.elvelin.inventory.renderer.utils.logger.RLog
import kotlinx.coroutines.CoroutineScope

internal class VastEmbeddedInternalRenderer(
    private val scope: CoroutineScope,
    private val settings: RendererSettings,
    private val listener: RendererListener,
) : EmbeddedInternalRenderer {

    /**
     * Starts as IDLE and returns to IDLE on cleanup. It becomes LOADING in load and LOADED on the
     * Loaded event. It becomes SHOWN either on the Shown event or as soon as show starts the
     * content.
     */
    override var state: EmbeddedInternalRenderer.State = EmbeddedInternalRenderer.State.IDLE
        private set

    private var vastController: VastController? = null

    /**
     * Every controller event passes through this handler. It bails out while vastController is
     * null, so a late event from a controller already torn down by cleanup never reaches the
     * listener.
     */
    private val receiver = VastEventReceiver(scope) { event ->
        log("event=$event")

        vastController?.let {
            // Controller is available, proceed
        } ?: run {
            log("Received event after controller is cleaned up. Ignoring.")
            return@VastEventReceiver
        }

        when (event) {
            // Handle loading event
            is VastEvent.LoadFailed -> {
                // Cleanup runs before the listener is told, so the renderer is back to IDLE with
                // no controller when onLoadFailed fires.
                cleanup()
                listener.onLoadFailed(event.error)
            }
            VastEvent.Loaded -> {
                state = EmbeddedInternalRenderer.State.LOADED
                listener.onLoaded()
            }

            // Handle errors
            is VastEvent.ShowFailed -> {
                cleanup()
                listener.onShowFailed(event.error)
            }

            // Lifecycle events
            VastEvent.Shown -> {
                state = EmbeddedInternalRenderer.State.SHOWN
                listener.onShown()
            }
            VastEvent.Clicked -> listener.onClicked()
            VastEvent.Completed -> listener.onCompleted()

            // Close event
            VastEvent.Closed -> {
                // Closing only forwards to the listener; state and controller are left as they are
                // until cleanup is called.
                listener.onClosed()
            }
        }
    }

    init {
        log("Created with settings=$settings")
    }

    override fun load(activity: Activity, content: String) {
        state = EmbeddedInternalRenderer.State.LOADING

        val orientation = when (activity.resources.configuration.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> Orientation.PORTRAIT
            Configuration.ORIENTATION_LANDSCAPE -> Orientation.LANDSCAPE
            else -> Orientation.UNSPECIFIED
        }

        val creativePicker = VastCreativePicker(
            orientation = orientation,
            screenWidthPx = activity.resources.displayMetrics.widthPixels,
            screenHeightPx = activity.resources.displayMetrics.heightPixels,
        )

        // An OM controller exists only when the settings require it, and it is initialized with
        // the activity before the VastController receives it.
        val omController = if (settings.omSettings.omRequired) {
            OMController(
                settings = settings.omSettings,
                scope = scope,
            ).also { omController ->
                omController.initController(activity)
            }
        } else {
            null
        }

        // The controller is stored before parsing starts, so the receiver's null check lets its
        // Loaded or LoadFailed event through.
        vastController = VastController(
            activity,
            creativePicker,
            omController,
            settings,
            receiver,
            scope,
        )

        vastController?.preprocessContentAsync(content)
    }

    override fun show(activity: Activity): View? {
        val controller = vastController

        return if (controller == null) {
            listener.onShowFailed(RendererError(type = RendererErrorCode.NOT_LOADED))
            null
        } else {
            // A second show while SHOWN returns the view already in use instead of showing again.
            // Any other state, LOADING included, sets SHOWN and returns whatever showContent
            // produces.
            if (state == EmbeddedInternalRenderer.State.SHOWN) {
                controller.rendererView
            } else {
                state = EmbeddedInternalRenderer.State.SHOWN
                controller.showContent()
            }
        }
    }

    override fun cleanup() {
        vastController?.cleanup()
        vastController = null
        state = EmbeddedInternalRenderer.State.IDLE
    }

    private fun log(msg: String) {
        RLog.v(RLog.Tag.VAST, "[VastAdRenderer] $msg")
    }
}
