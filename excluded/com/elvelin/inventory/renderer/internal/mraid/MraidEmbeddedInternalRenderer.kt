/*
 * Renders an MRAID ad inline. load() builds a banner view manager, show() returns its WebView, and
 * one MraidEventReceiver turns view events into state changes and RendererListener callbacks. With
 * settings.preloadInBackground, rendering starts in load() and the view's Loaded event reports
 * onLoaded; without it, load() reports onLoaded at once and rendering waits for show(). An Expand
 * event opens a second, expanded view manager for the same content in a fullscreen activity,
 * through a session registered in MraidFullscreenAdSessionRegistry. A non-null expandedAdSession
 * marks the expanded state until Closed releases it, and cleanup() returns everything to IDLE.
 */
package com.elvelin.inventory.renderer.internal.mraid

import android.app.Activity
import android.view.View

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.elvelin.inventory.renderer.api.RendererError
import com.elvelin.inventory.renderer.api.RendererErrorCode
import com.elvelin.inventory.renderer.internal.common.EmbeddedInternalRenderer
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

internal class MraidEmbeddedInternalRenderer(
    private val scope: CoroutineScope,
    private val settings: RendererSettings,
    private val listener: RendererListener,
) : EmbeddedInternalRenderer {
    /**
     * The banner view and the expanded view share this receiver, so handlers check isExpanded()
     * before touching banner state.
     */
    private val receiver =
        MraidEventReceiver(scope) { event ->
            log("event=$event")

            // A null viewManager means load() never ran or cleanup() has run, so late events from
            // a released view are dropped before they can change state or call the listener.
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
                    // The expanded view shares this receiver, so its Loaded and Shown events must
                    // not change the banner state or notify the listener again. Without
                    // preloading, load() already reported onLoaded and the view renders in show().
                    if (isExpanded() || state == EmbeddedInternalRenderer.State.SHOWN) {
                        return@MraidEventReceiver
                    }
                    state = EmbeddedInternalRenderer.State.LOADED
                    listener.onLoaded()
                }

                is MraidEvent.ShowFailed -> {
                    cleanup()
                    listener.onShowFailed(event.error)
                }
                MraidEvent.Shown -> {
                    // A Shown event from the expanded view is ignored, so only the banner's own
                    // display moves state to SHOWN.
                    if (isExpanded()) {
                        return@MraidEventReceiver
                    }
                    state = EmbeddedInternalRenderer.State.SHOWN
                    listener.onShown()
                }

                is MraidEvent.Clicked -> listener.onClicked()
                MraidEvent.OnRewardReceived -> listener.onCompleted()

                MraidEvent.Expand -> {
                    if (isExpanded()) {
                        log("Expanding skipped as ad is already expanded.")
                        return@MraidEventReceiver
                    }
                    // The expanded copy is opened from the banner's activity, and the listener is
                    // told after the launch request.
                    viewManager?.activity?.let { activity -> showExpanded(activity) }
                    listener.onExpanded()
                }

                MraidEvent.Closed -> {
                    // Closed only acts while expanded: it collapses back to the banner, which
                    // keeps its SHOWN state. A close request from the banner itself is ignored.
                    if (!isExpanded()) {
                        log("Closing of banner is ignored.")
                        return@MraidEventReceiver
                    }

                    // Releasing and nulling the session ends the expanded state, so a later Expand
                    // can open a new one.
                    expandedAdSession?.release()
                    expandedAdSession = null

                    listener.onCollapsed()
                }

                MraidEvent.UseCustomClose -> Unit
            }
        }

    /**
     * Non-null exactly while an expanded fullscreen session is open; isExpanded() reads it to
     * route events from the shared receiver.
     */
    private var expandedAdSession: MraidFullscreenAdSession? = null
    private fun isExpanded(): Boolean = expandedAdSession != null

    /**
     * The banner manager is non-null from load() until cleanup(), and show() and the receiver use
     * that as their loaded check.
     */
    internal var viewManager: MraidSingleViewManager? = null
    internal var expandedViewManager: MraidSingleViewManager? = null

    override var state: EmbeddedInternalRenderer.State = EmbeddedInternalRenderer.State.IDLE
        private set

    init {
        log("Created with settings=$settings")
    }

    override fun load(activity: Activity, content: String) {
        state = EmbeddedInternalRenderer.State.LOADING

        viewManager = MraidSingleViewManager(
            activity,
            content,
            isExpandedView  = false,
            scope,
            receiver,
            settings,
        )

        // Example: with preloadInBackground true, render() runs now and state becomes LOADED only
        // when the Loaded event arrives. With false, onLoaded fires immediately while state stays
        // LOADING until show().
        if (settings.preloadInBackground) {
            viewManager?.render()
        } else {
            listener.onLoaded()
        }
    }

    /**
     * Returns the banner WebView, or reports NOT_LOADED and returns null when load() has not run
     * or cleanup() has cleared the manager.
     */
    override fun show(activity: Activity): View? {
        val viewManager = this.viewManager
        if (viewManager == null) {
            listener.onShowFailed(RendererError(RendererErrorCode.NOT_LOADED))
            return null
        }

        // A repeated show() hands back the same WebView with no new callbacks.
        if (state == EmbeddedInternalRenderer.State.SHOWN) {
            return viewManager.webView
        }

        // SHOWN is set before rendering so the receiver ignores the Loaded event from a deferred
        // render. When the activity is a LifecycleOwner, the observer added next ties cleanup() to
        // its destruction.
        state = EmbeddedInternalRenderer.State.SHOWN

        (activity as? LifecycleOwner)?.lifecycle?.addObserver(lifecycleObserver)

        // With preloading the view is already rendered, so it is only told it is visible and
        // onShown fires here. Otherwise render() starts now and the view's Shown event reports
        // onShown.
        if (settings.preloadInBackground) {
            viewManager.onShow()
            listener.onShown()
        } else {
            viewManager.render()
        }

        return viewManager.webView
    }

    /**
     * Created once lazily, so every show() registers the same observer instance.
     */
    private val lifecycleObserver by lazy {
        object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                cleanup()
            }
        }
    }

    /**
     * Releases the banner view, then the expanded view and session, and resets to IDLE. A second
     * call finds every reference null and only resets state.
     */
    override fun cleanup() {
        viewManager?.cleanup()
        viewManager = null
        expandedViewManager?.cleanup()
        expandedViewManager = null
        expandedAdSession?.release()
        expandedAdSession = null
        state = EmbeddedInternalRenderer.State.IDLE
    }

    private fun showExpanded(activity: Activity) {
        // Reuses the banner's markup, falling back to empty content only if the banner manager was
        // cleared.
        val content = viewManager?.content ?: ""
        val viewManager = MraidSingleViewManager(
            activity,
            content,
            isExpandedView  = true,
            scope,
            receiver,
            settings,
        )
        // launchActivity stores the session, which makes isExpanded() true before
        // expandedViewManager is assigned.
        launchActivity(activity, viewManager)

        expandedViewManager = viewManager
    }

    private fun launchActivity(activity: Activity, mraidSingleViewManager: MraidSingleViewManager) {
        val session = MraidFullscreenAdSession(mraidSingleViewManager, settings, receiver)
        expandedAdSession = session
        // The session is put in the registry before the activity is launched with its id.
        MraidFullscreenAdSessionRegistry.put(session)
        MraidFullscreenRendererActivity.launch(activity, session.id)
    }

    private fun log(msg: String) = RLog.d(RLog.Tag.MRAID, "[MraidEmbeddedRenderer] $msg")
}
