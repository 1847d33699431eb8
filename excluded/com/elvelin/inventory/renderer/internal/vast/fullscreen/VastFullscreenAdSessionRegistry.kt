/*
 * Process-wide map from session id to fullscreen ad session, so a screen can find its session by
 * id from any thread.
 */
package com.elvelin.inventory.renderer.internal.vast.fullscreen

import java.util.concurrent.ConcurrentHashMap

internal object VastFullscreenAdSessionRegistry {

    private val sessions = ConcurrentHashMap<String, VastFullscreenAdSession>()

    fun put(session: VastFullscreenAdSession): String {
        sessions[session.id] = session
        return session.id
    }

    fun get(id: String): VastFullscreenAdSession? {
        return sessions[id]
    }

    /**
     * Releases the session it removes; unknown ids return null.
     */
    fun remove(id: String): VastFullscreenAdSession? {
        sessions.remove(id)?.let {
            it.release()
            return it
        }
        return null
    }
}
