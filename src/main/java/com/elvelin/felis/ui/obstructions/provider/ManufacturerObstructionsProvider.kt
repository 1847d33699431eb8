package com.elvelin.felis.ui.obstructions.provider

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import com.elvelin.felis.base.utils.logger
import com.elvelin.felis.core.config.domain.ObstructionArea
import com.elvelin.felis.core.info.EnvironmentInfo
import com.elvelin.felis.core.util.getDisplayCompat
import com.elvelin.felis.core.util.getFullDisplaySize
import com.elvelin.felis.ui.obstructions.LOG_MARKER
import com.elvelin.felis.ui.obstructions.ObstructionProvider
import com.elvelin.felis.ui.orientation.Orientation
import javax.inject.Inject
import kotlin.math.roundToInt

class ManufacturerObstructionsProvider @Inject constructor(private val environmentInfo: EnvironmentInfo) : ObstructionProvider {
    override suspend fun getObstructionAreas(activity: Activity, orientation: Orientation): List<ObstructionArea>? {
        // Manufacturer strings match exactly and are case-sensitive. HONOR shares the Huawei
        // lookup.
        val obstructionArea = when(environmentInfo.deviceInfo.manufacturer) {
            "Xiaomi" -> getXiaomiDisplayObstruction(activity, orientation)
            "smartisan" -> getSmartisanDisplayObstruction(activity, orientation)
            "OPPO" -> getOppoDisplayObstruction(activity, orientation)
            "vivo" -> getVivoDisplayObstruction(activity, orientation)
            "HUAWEI" -> getHuaweiDisplayObstruction(orientation, activity)
            "HONOR" -> getHuaweiDisplayObstruction(orientation, activity)
            else -> null
        }

        if (obstructionArea != null) {
            logger().info(LOG_MARKER, "Display obstructions are retrieved from custom manufacturer API")

            // This provider only ever reports a single area.
            return listOf(obstructionArea)
        }

        // if nothing is found, we will continue with the default API
        return null
    }

    /**
     * Determines whether the device has a display obstruction (mostly front facing camera)
     * @param activity The activity the viewer is running in
     * @return
     * TRUE -> device has a display obstruction
     * FALSE -> device has no display obstruction
     */
    private fun hasHuaweiDisplayObstruction(activity: Activity): Boolean = runCatching {
        val classLoader = activity.classLoader
        val utilClass = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil")
        // The class is passed as receiver, but a static method ignores it. Any failure is logged
        // and reported as no obstruction.
        utilClass.getMethod("hasNotchInScreen").invoke(utilClass) as Boolean
    }.onFailure {
        logger().error(LOG_MARKER, "Error while retrieving Huawei display obstructions", it)
    }.getOrElse { false }

    /**
     * Huawei has a notch part at the top of the screen.
     */
    private fun getHuaweiDisplayObstruction(
        orientation: Orientation,
        activity: Activity,
    ): ObstructionArea? {
        // The presence check runs first, so devices without a notch skip the size lookup.
        if (!hasHuaweiDisplayObstruction(activity)) {
            return null
        }

        return runCatching {
            val classLoader = activity.classLoader
            val utilClass = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil")
            // Any reflection or cast failure here yields null without logging, unlike the
            // has-check.
            val notchSize: IntArray = utilClass.getMethod("getNotchSize").invoke(utilClass) as IntArray

            // size consists of two values; notchSize[0] is width, notchSize[1] is height
            calculateObstructionArea(activity, orientation, notchSize[1], notchSize[0])
        }.getOrNull()
    }

    /**
     * Determines whether the device has a display obstruction or not.
     * @param activity The activity the viewer is running in
     * @return
     * TRUE -> device has a display obstruction
     * FALSE -> device has not a display obstruction
     */
    private fun hasVivoDisplayObstruction(activity: Activity): Boolean = runCatching {
        val applicationContext: Context = activity.applicationContext
        val classLoader: ClassLoader = applicationContext.classLoader

        classLoader.loadClass("android.util.FtFeature").run {
            val func = getMethod(
                "isFeatureSupport",
                Integer.TYPE,
            )

            // checks the two vendor feature flags 8 and 32
            (
                func.invoke(this, 8) as Boolean ||
                func.invoke(this, 32) as Boolean
            )
        }
    }.getOrDefault(false)

    /**
     * Vivo has a notch part at the top of the screen.
     * The notch height can be different, these values are taken as an avg.
     */
    @SuppressLint("InternalInsetResource", "DiscouragedApi")
    private fun getVivoDisplayObstruction(activity: Activity, orientation: Orientation): ObstructionArea? {
        if (!hasVivoDisplayObstruction(activity)) {
            return null
        }

        val metrics = activity.resources.displayMetrics
        // Fixed 100dp wide by 27dp high, scaled by density. Example: density 3.0 gives 300 px by
        // 81 px.
        return calculateObstructionArea(activity, orientation, convertDpToPx(metrics, 27f), convertDpToPx(metrics, 100f))
    }

    private fun convertDpToPx(
        metrics: DisplayMetrics,
        size: Float,
    ): Int = (size * metrics.density).roundToInt()

    /**
     * Determines whether the device has a display obstruction or not
     * @param activity The activity the viewer is running in
     * @return
     * TRUE -> device has a display obstruction
     * FALSE -> device has not a display obstruction
     */
    private fun hasOppoDisplayObstruction(activity: Activity): Boolean =
        activity.applicationContext.packageManager.hasSystemFeature("com.oppo.feature.screen.heteromorphism")

    /**
     * On some of the OPPO devices the display has an obstruction at the top of the screen.
     * Its bounds are read from a system property.
     */
    @SuppressLint("PrivateApi")
    private fun getOppoDisplayObstruction(activity: Activity, orientation: Orientation): ObstructionArea? {
        if (!hasOppoDisplayObstruction(activity)) {
            return null
        }

        // Any exception, from reflection through parsing, makes this path return null.
        return runCatching {
            val clzSystemProperties = Class.forName("android.os.SystemProperties")
            // Get the screen distortion information
            val method = clzSystemProperties.getMethod("get", String::class.java)
            // get is static, so it is invoked without a receiver.
            val rect = method.invoke(null, "ro.oppo.screen.heteromorphism")
            val displayObstructions = IntArray(4)

            // Calculate the obstruction size
            val split = (rect as String).split(Regex("[,:]")).dropLastWhile { it.isEmpty() }
            val strings = split.toTypedArray()
            var j = 0
            // Empty tokens are skipped, so j counts only numbers. More than four numbers, or a
            // token that is not a number, throws, and runCatching turns that into null. Fewer than
            // four leaves zeros in the remaining slots.
            for (i in strings.indices) {
                if (!strings[i].equals("", ignoreCase = true)) {
                    displayObstructions[j] = strings[i].toInt()
                    j++
                }
            }

            // Slots 0 and 1 are taken as one corner and slots 2 and 3 as the opposite one.
            // Example: "300,0:780,80" gives width 480 and height 80.
            val notchHeight = (displayObstructions[3] - displayObstructions[1])
            val notchWidth = (displayObstructions[2] - displayObstructions[0])

            return@runCatching calculateObstructionArea(activity, orientation, notchHeight, notchWidth)
        }.getOrNull()
    }

    /**
     * Determines whether the device has a display obstruction or not
     * @return
     * TRUE -> device has a display obstruction
     * FALSE -> device has not a display obstruction
     */
    private fun hasXiaomiDisplayObstruction(): Boolean = runCatching {
        val clzSystemProperties = Class.forName("android.os.SystemProperties")
        val get = clzSystemProperties.getDeclaredMethod("getInt", String::class.java, Int::class.javaPrimitiveType)
        // getInt is invoked with a null receiver because it is static. An unset property reads as
        // the default 0, and only 1 counts as a notch.
        get.isAccessible = true

        (get.invoke(null, "ro.miui.notch", 0) as Int) == 1
    }.getOrDefault(false)

    /**
     * Xiaomi has a notch part at the top of the screen.
     * The notch height can be different, these values are taken as an avg.
     */
    @SuppressLint("InternalInsetResource", "DiscouragedApi")
    private fun getXiaomiDisplayObstruction(activity: Activity, orientation: Orientation): ObstructionArea? {
        if (!hasXiaomiDisplayObstruction()) {
            return null
        }

        return runCatching {
            var notchHeight = 0
            var notchWidth = 0
            val heightResourceId = activity.resources.getIdentifier("notch_height", "dimen", "android")
            val widthResourceId = activity.resources.getIdentifier("notch_width", "dimen", "android")

            // Both dimens must exist before resources are used. Otherwise pixel sizes come from an
            // exact Build.MODEL match. An unknown model leaves both at 0, so
            // calculateObstructionArea returns null.
            if (heightResourceId > 0 && widthResourceId > 0) {
                notchHeight = activity.resources.getDimensionPixelSize(heightResourceId)
                notchWidth = activity.resources.getDimensionPixelSize(widthResourceId)
            } else {
                when (Build.MODEL) {
                    "MI 8 Explorer Edition" -> {
                        // These are raw pixels and are not scaled by density.
                        notchHeight = 89
                        notchWidth = 560
                    }

                    "Mi 8" -> {
                        notchHeight = 89
                        notchWidth = 560
                    }

                    "POCO F1" -> {
                        notchHeight = 86
                        notchWidth = 588
                    }

                    "Redmi 6 Pro" -> {
                        notchHeight = 89
                        notchWidth = 352
                    }

                    "MI 8 SE" -> {
                        notchHeight = 85
                        notchWidth = 540
                    }

                    "MI 8 UD" -> {
                        notchHeight = 89
                        notchWidth = 560
                    }

                    "MI8Lite" -> {
                        notchHeight = 82
                        notchWidth = 296
                    }
                }
            }

            return@runCatching calculateObstructionArea(activity, orientation, notchHeight, notchWidth)
        }.getOrNull()
    }

    /**
     * Determines whether the device has a display obstruction or not
     * @param activity The activity the viewer is running in
     * @return
     * TRUE -> device has a display obstruction
     * FALSE -> device has not a display obstruction
     */
    private fun hasSmartisanDisplayObstruction(activity: Activity): Boolean = runCatching {
        val applicationContext: Context = activity.applicationContext
        val classLoader: ClassLoader = applicationContext.classLoader

        classLoader.loadClass("smartisanos.api.DisplayUtilsSmt").run {
            // Any failure, such as the class being absent on other firmware, reports no
            // obstruction.
            getMethod("isFeatureSupport", Int::class.javaPrimitiveType).invoke(this, 1) as Boolean
        }
    }.getOrElse { false }

    /**
     * Smartisan has a notch part at the top of the screen.
     * The notch height can be different, these values are taken as an avg.
     */
    @SuppressLint("InternalInsetResource", "DiscouragedApi")
    private fun getSmartisanDisplayObstruction(activity: Activity, orientation: Orientation): ObstructionArea? {
        if (!hasSmartisanDisplayObstruction(activity)) {
            return null
        }

        // Fixed pixel values that are not scaled by density, unlike the Vivo path.
        val notchHeight = 123 - 41
        val notchWidth = 104
        return calculateObstructionArea(activity, orientation, notchHeight, notchWidth)
    }

    private fun calculateObstructionArea(activity: Activity, orientation: Orientation, notchHeight: Int, notchWidth: Int): ObstructionArea? {
        // A zero height or width means no notch size was found, for example a Xiaomi model missing
        // from the table. Returning null lets getObstructionAreas fall back to the default API
        // rather than report an empty rectangle.
        if (notchHeight == 0 || notchWidth == 0) {
            // not found safe areas
            return null
        }

        val size = activity.getDisplayCompat().getFullDisplaySize()
        // The notch is centred along the edge it sits on: notchWidth runs along that edge and
        // notchHeight reaches inward. Example: portrait, width 1080, notch 560x89 gives left 260,
        // right 820, top 0, bottom 89. LANDSCAPE puts it on the right edge, REVERSE_LANDSCAPE on
        // the left and REVERSE_PORTRAIT at the bottom.
        return when (orientation) {
            Orientation.PORTRAIT -> ObstructionArea(
                left = (size.width - notchWidth) / 2,
                top = 0,
                right = (size.width + notchWidth) / 2,
                bottom = notchHeight,
                false
            )
            Orientation.REVERSE_LANDSCAPE -> ObstructionArea(
                left = 0,
                top = (size.height - notchWidth) / 2,
                right = notchHeight,
                bottom = (size.height + notchWidth) / 2,
                false
            )
            Orientation.LANDSCAPE -> ObstructionArea(
                left = size.width - notchHeight,
                top = (size.height - notchWidth) / 2,
                right = size.width,
                bottom = (size.height + notchWidth) / 2,
                false
            )
            Orientation.REVERSE_PORTRAIT -> ObstructionArea(
                left = (size.width - notchWidth) / 2,
                top = size.height - notchHeight,
                right = (size.width + notchWidth) / 2,
                bottom = size.height,
                false
            )
        }
    }
}
