/*
 * Keeps fullscreen ad sessions by id in a concurrent map so a screen can fetch a session handed
 * over by id; removal also releases it.
 */
package com.elvelin.inventory.renderer.internal.mraid.fullscreen

import java.util.concurrent.ConcurrentHashMap

internal object MraidFullscreenAdSessionRegistry {
  private val sessions = ConcurrentHashMap<String, MraidFullscreenAdSession>()

  fun put(session: MraidFullscreenAdSession): String {
    sessions[session.id] = session
    return session.id
  }

  fun get(id: String): MraidFullscreenAdSession? = sessions[id]

  fun remove(id: String): MraidFullscreenAdSession? =
    sessions.remove(id)?.also {
      it.release()
    }
}
