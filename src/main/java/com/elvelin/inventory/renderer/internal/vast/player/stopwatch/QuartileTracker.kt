/*
 * Polls an ExoPlayer every 100 ms on the main dispatcher while the tracking job is active. Each
 * poll reports the remaining whole seconds and fires at most one pending quartile event once
 * playback reaches its percentage. Quartiles are removed from a shared list when reached, so
 * restarting tracking never fires one twice.
 */
package com.elvelin.inventory.renderer.internal.vast.player.stopwatch

import androidx.media3.exoplayer.ExoPlayer
import com.elvelin.inventory.renderer.internal.vast.player.events.VastVideoEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.milliseconds

internal class QuartileTracker(
    private val exoPlayer: ExoPlayer,
    private val scope: CoroutineScope,
    private val onQuartileReached: (event: VastVideoEvent) -> Unit,
    private val onProgressUpdate: ((remainingSeconds: Int) -> Unit)? = null
) {

    private var trackerJob: Job? = null

    private val pendingQuartiles = VideoQuartile.entries
        .sortedBy { it.percentage }
        .toMutableList()

    fun startTracking() {
        trackerJob?.cancel()
        trackerJob = scope.launch(Dispatchers.Main) {
            trackQuartiles()
        }
    }

    fun stopTracking() {
        trackerJob?.cancel()
    }

    private suspend fun trackQuartiles() {
        // Cancelling the job both ends this check and interrupts the delay below.
        while (trackerJob?.isActive == true) {
            val totalDuration = exoPlayer.duration
            val currentPosition = exoPlayer.currentPosition

            // Example: duration 120000 ms at position 30000 ms reports 90.
            onProgressUpdate?.invoke(
                (totalDuration - currentPosition).milliseconds.inWholeSeconds.toInt()
            )

            // Example: 30000 * 100 / 120000 = 25, using whole-number division.
            val percentPlayed = ((currentPosition * 100) / totalDuration).toInt()

            pendingQuartiles.firstOrNull { percentPlayed >= it.percentage }
                ?.let { quartile ->
                    quartile.event?.let(onQuartileReached)
                    // Removed even when its event is null, so an eventless quartile is passed over
                    // silently.
                    pendingQuartiles.remove(quartile)
                }

            delay(100.milliseconds)
        }
    }

}
