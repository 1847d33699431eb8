/*
 * Returns display obstruction areas from the config's device info, mapped for the activity's
 * orientation and full display size, or null when device info, obstructions or areas are missing
 * or the override rule rejects them.
 */
package com.elvelin.felis.ui.obstructions.provider

import android.app.Activity
import com.elvelin.felis.base.utils.logger
import com.elvelin.felis.core.config.Config
import com.elvelin.felis.core.config.domain.ObstructionArea
import com.elvelin.felis.core.util.getDisplayCompat
import com.elvelin.felis.core.util.getFullDisplaySize
import com.elvelin.felis.ui.obstructions.LOG_MARKER
import com.elvelin.felis.ui.obstructions.ObstructionProvider
import com.elvelin.felis.ui.obstructions.util.convertFromPortraitOrientation
import com.elvelin.felis.ui.orientation.Orientation

/**
 * Gets obstruction areas from the remote [Config] device info
 */
class ConfigObstructionsProvider(private val config: Config, private val onlyIfOverrideEnabled: Boolean) :
    ObstructionProvider {

    override suspend fun getObstructionAreas(activity: Activity, orientation: Orientation): List<ObstructionArea>? {
        val deviceInfo = config.getDeviceInfo()
        // With onlyIfOverrideEnabled true, isOverrideSdkApi must also be true; with it false, any
        // non-empty list passes.
        val obstructions = deviceInfo?.displayObstructions?.takeIf {
            (it.isOverrideSdkApi || !onlyIfOverrideEnabled) && it.obstructionAreas.isNotEmpty()
        } ?: return null
        logger().info(LOG_MARKER, "Display obstructions are retrieved from remote config")
        // Full display size is read only after the checks pass, for the conversion below.
        val fullDisplaySize = activity.getDisplayCompat().getFullDisplaySize()
        return obstructions.obstructionAreas.map { it.convertFromPortraitOrientation(orientation, fullDisplaySize) }
    }
}
