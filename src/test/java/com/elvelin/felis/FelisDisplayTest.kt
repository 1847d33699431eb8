/*
 * Tests how display obstructions become safe-area insets and how the screen orientation is found.
 * Providers give obstruction areas in portrait coordinates, from config, from vendor system
 * properties, or from the first provider in a chain that returns non-null. The areas are then
 * rotated to the current orientation and turned into insets. Other tests cover cutout window
 * insets, orientation from display rotation, and sensor updates that arrive only while a lifecycle
 * owner is resumed.
 */
package com.elvelin.felis

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Insets
import android.graphics.Rect
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.Surface
import android.view.View
import android.view.WindowInsets
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.elvelin.felis.core.config.Config
import com.elvelin.felis.core.config.domain.DeviceInfo
import com.elvelin.felis.core.config.domain.DisplayObstructionsInfo
import com.elvelin.felis.core.config.domain.ObstructionArea
import com.elvelin.TestEnvironment
import com.elvelin.felis.core.info.EnvironmentInfo
import com.elvelin.felis.core.util.DisplaySize
import com.elvelin.felis.ui.obstructions.DisplayObstructions
import com.elvelin.felis.ui.obstructions.ObstructionProvider
import com.elvelin.felis.ui.obstructions.provider.ChainObstructionsProvider
import com.elvelin.felis.ui.obstructions.provider.ConfigObstructionsProvider
import com.elvelin.felis.ui.obstructions.provider.ManufacturerObstructionsProvider
import com.elvelin.felis.ui.obstructions.util.CutoutInsets
import com.elvelin.felis.ui.obstructions.util.convertFromPortraitOrientation
import com.elvelin.felis.ui.obstructions.util.getCutoutInsets
import com.elvelin.felis.ui.obstructions.util.getSafeArea
import com.elvelin.felis.ui.obstructions.util.isDisplayCutoutDownscaled
import com.elvelin.felis.ui.orientation.Orientation
import com.elvelin.felis.ui.orientation.OrientationUtil
import com.elvelin.felis.ui.orientation.ScreenOrientationSensor
import com.elvelin.felis.ui.orientation.ScreenOrientationSensorImpl
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemProperties

@RunWith(RobolectricTestRunner::class)
class FelisDisplayTest {

    /**
     * Built through displayActivity so that Activity.getDisplay works in these tests.
     */
    private val activity: Activity = displayActivity()
    /**
     * A solid notch 120 px wide and 40 px tall at the top edge in portrait coordinates; later
     * tests rotate it.
     */
    private val notch = ObstructionArea(left = 100, top = 0, right = 220, bottom = 40, isTransparent = false)

    /**
     * A minimal Config whose device info carries only the override flag and the areas.
     */
    private fun config(override: Boolean, areas: List<ObstructionArea>) = object : Config {
        override suspend fun getDeviceInfo() = DeviceInfo(DisplayObstructionsInfo(override, areas))
    }

    /**
     * An environment that differs from the defaults only in its manufacturer string.
     */
    private fun manufacturer(name: String) = TestEnvironment(deviceInfo = EnvironmentInfo.DeviceInfo(manufacturer = name))

    @Test
    fun providersGiveTheFirstKnownAreasRotatedToTheOrientation() = runBlocking {
        val fromConfig = ConfigObstructionsProvider(config(true, listOf(notch)), onlyIfOverrideEnabled = true)
        val none = object : ObstructionProvider {
            override suspend fun getObstructionAreas(activity: Activity, orientation: Orientation): List<ObstructionArea>? = null
        }
        // The chain skips a provider that returns null and returns the next provider's areas.
        assertEquals(listOf(notch), ChainObstructionsProvider(listOf(none, fromConfig)).getObstructionAreas(activity, Orientation.PORTRAIT))
        val landscape = fromConfig.getObstructionAreas(activity, Orientation.LANDSCAPE)!!.single()
        // In landscape the notch moves to the right edge: x runs from 470-40=430 to 470-0=470, and
        // y takes the old x range 100..220, which fits a 320x470 portrait display.
        assertEquals(ObstructionArea(430, 100, 470, 220, false), landscape)
        // With onlyIfOverrideEnabled true, a false override flag gives null; with it false, the
        // areas are used anyway; an empty list gives null rather than an empty result.
        assertNull(ConfigObstructionsProvider(config(false, listOf(notch)), true).getObstructionAreas(activity, Orientation.PORTRAIT))
        assertEquals(listOf(notch), ConfigObstructionsProvider(config(false, listOf(notch)), false).getObstructionAreas(activity, Orientation.PORTRAIT))
        assertNull(ConfigObstructionsProvider(config(true, emptyList()), false).getObstructionAreas(activity, Orientation.PORTRAIT))
    }

    @Test
    fun manufacturerProviderReadsTheVendorNotch() = runBlocking {
        shadowOf(activity.packageManager).setSystemFeature("com.oppo.feature.screen.heteromorphism", true)
        // With the feature set, the property is read as left,top:right,bottom, here 100,0 to
        // 220,40.
        ShadowSystemProperties.override("ro.oppo.screen.heteromorphism", "100,0:220,40")
        assertEquals(listOf(ObstructionArea(100, 0, 220, 40, false)),
            ManufacturerObstructionsProvider(manufacturer("OPPO")).getObstructionAreas(activity, Orientation.PORTRAIT))
        // Another manufacturer gives null even though the feature and the property are still set.
        assertNull(ManufacturerObstructionsProvider(manufacturer("Pixel")).getObstructionAreas(activity, Orientation.PORTRAIT))
    }

    @Test
    fun safeAreaRotationInsetsAndCutouts() {
        val size = DisplaySize(320, 470)
        // Reverse portrait flips the area vertically: y 0..40 becomes 470-40=430 to 470, and x
        // stays the same; reverse landscape swaps the axes without flipping them.
        assertEquals(ObstructionArea(100, 430, 220, 470, false), notch.convertFromPortraitOrientation(Orientation.REVERSE_PORTRAIT, size))
        assertEquals(ObstructionArea(0, 100, 40, 220, false), notch.convertFromPortraitOrientation(Orientation.REVERSE_LANDSCAPE, size))
        val corner = ObstructionArea(0, 0, 60, 30, false)
        val centre = ObstructionArea(130, 0, 190, 80, false)
        // In portrait both areas count only toward the top, which takes the deeper bottom edge, 80
        // from the centre area.
        assertEquals(DisplayObstructions.SafeArea(top = 80, bottom = 0, left = 0, right = 0),
            listOf(corner, centre).getSafeArea(size, Orientation.PORTRAIT))
        val landscape = DisplaySize(470, 320)
        // In landscape the same areas also give a left inset of 60, the corner's width.
        assertEquals(DisplayObstructions.SafeArea(top = 80, bottom = 0, left = 60, right = 0),
            listOf(corner, centre).getSafeArea(landscape, Orientation.LANDSCAPE))

        val insets = WindowInsets.Builder().setInsets(WindowInsets.Type.displayCutout(), Insets.of(0, 40, 0, 0)).build()
        // A 40 px top cutout inset is read back unchanged.
        assertEquals(CutoutInsets(0, 40, 0, 0), insets.getCutoutInsets())
        val view = object : View(activity) {
            override fun getRootWindowInsets() = insets
        }
        // With a factor of 2, a rect as tall as the 40 px inset counts as downscaled, and a rect
        // twice that size does not.
        assertTrue(isDisplayCutoutDownscaled(view, listOf(Rect(100, 0, 220, 40)), size, 2f))
        assertFalse(isDisplayCutoutDownscaled(view, listOf(Rect(200, 0, 440, 80)), size, 2f))
    }

    @Test
    fun screenOrientationFromRotationAndSize() {
        assertEquals(Configuration.ORIENTATION_PORTRAIT, OrientationUtil.getScreenNaturalOrientation(activity))
        assertEquals(Orientation.PORTRAIT, OrientationUtil.getScreenOrientation(activity))
        val display: ShadowDisplay = shadowOf(activity.display)
        // The size is set before the rotation so that the display is wider than it is tall; here
        // rotation 90 reads as REVERSE_LANDSCAPE and rotation 270 as LANDSCAPE.
        display.setRealWidth(470)
        display.setRealHeight(320)
        display.setRotation(Surface.ROTATION_90)
        assertEquals(Orientation.REVERSE_LANDSCAPE, OrientationUtil.getScreenOrientation(activity))
        display.setRotation(Surface.ROTATION_270)
        assertEquals(Orientation.LANDSCAPE, OrientationUtil.getScreenOrientation(activity))
    }

    @Test
    fun sensorReportsOrientationOnlyWhileResumed() {
        val sensorManager = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensorManager).addSensor(accelerometer)
        val owner = object : LifecycleOwner {
            // createUnsafe skips the main-thread check, and a new registry starts in INITIALIZED,
            // so sensor events before RESUMED are not reported.
            val registry = LifecycleRegistry.createUnsafe(this)
            override val lifecycle: Lifecycle get() = registry
        }
        val seen = mutableListOf<Orientation>()
        ScreenOrientationSensorImpl().initOrientationEventListener(activity, owner,
            object : ScreenOrientationSensor.OrientationListener {
                override fun onOrientationChanged(orientation: Orientation) {
                    seen += orientation
                }
            })
        fun tilt(x: Float, y: Float) = shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(x, y, 0f)).build())
        // Sent before the owner is resumed, so it is not reported.
        tilt(0f, 9.8f)
        owner.registry.currentState = Lifecycle.State.RESUMED
        tilt(0f, 9.8f)
        // While resumed, gravity along y gives PORTRAIT and negative x gives REVERSE_LANDSCAPE.
        tilt(-9.8f, 0f)
        owner.registry.currentState = Lifecycle.State.STARTED
        // Back in STARTED, reporting has stopped, so this tilt adds nothing.
        tilt(0f, 9.8f)
        assertEquals(listOf(Orientation.PORTRAIT, Orientation.REVERSE_LANDSCAPE), seen)
    }
}
