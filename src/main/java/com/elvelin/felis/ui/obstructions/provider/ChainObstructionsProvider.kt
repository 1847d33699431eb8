/*
 * Queries the injected providers in list order and returns the first non-null obstruction list, so
 * earlier providers take priority.
 */
package com.elvelin.felis.ui.obstructions.provider

import android.app.Activity
import com.elvelin.felis.core.config.domain.ObstructionArea
import com.elvelin.felis.ui.obstructions.ObstructionProvider
import com.elvelin.felis.ui.orientation.Orientation
import javax.inject.Inject

/**
 * Result of the first provider in a chain that returns obstruction data
 */
class ChainObstructionsProvider @Inject constructor(
    private val providers: List<ObstructionProvider>
) : ObstructionProvider {
    override suspend fun getObstructionAreas(activity: Activity, orientation: Orientation): List<ObstructionArea>? {
        for (provider in providers) {
            val areas = provider.getObstructionAreas(activity, orientation)
            // An empty list still ends the search; only null falls through.
            if (areas != null) {
                return areas
            }
        }

        // Reached when providers is empty or all returned null.
        return null
    }
}
