/*
 * Three example steps called from Example: price discovery over a fixed pool of calls, safe-area
 * and error mapping on an AppServices built from stubs, and init payload building plus a config
 * refresh run through WorkManager's test driver. appServices is the shared builder; its stubs are
 * anonymous objects that override only what a step needs and rely on the interfaces' default
 * members for the rest. The last step scripts refreshOnce to fail once and then succeed, and
 * drives the scheduled unique work through two passes to observe each attempt.
 */
package example

import android.app.Activity
import android.content.Context
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.elvelin.felis.core.info.EnvironmentInfo
import com.elvelin.felis.core.networking.util.AppKeyHolder
import com.elvelin.inventory.navidad.a11.config.work.A11ConfigWorkSchedulerImpl
import com.elvelin.inventory.navidad.a11.telemetry.A11TelemetryService
import com.elvelin.inventory.navidad.a11.telemetry.identity.A11TelemetryInstanceProvider
import com.elvelin.inventory.navidad.a11.telemetry.payload.InitPayloadBuilderImpl
import com.elvelin.inventory.navidad.di.global.NavidadRuntime
import kotlinx.coroutines.runBlocking
import kotlin.time.Duration.Companion.seconds
import com.elvelin.inventory.api.errors.ConfigCode
import com.elvelin.inventory.api.errors.ShowCode
import com.elvelin.inventory.api.errors.SiriusError
import com.elvelin.inventory.api.errors.SiriusResult
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.a11.config.A11Config
import com.elvelin.inventory.navidad.a11.config.A11ConfigService
import com.elvelin.inventory.navidad.a11.dev.A11DevelopmentModeService
import com.elvelin.inventory.navidad.a11.pps.A11PublisherProvidedSignalsContext
import com.elvelin.inventory.navidad.a11.privacy.A11PrivacyService
import com.elvelin.inventory.navidad.a11.telemetry.lifecycle.LifecycleTelemetryService
import com.elvelin.inventory.navidad.ads.util.toApiLoadFailReason
import com.elvelin.inventory.navidad.ads.util.toApiShowFailReason
import com.elvelin.inventory.navidad.ads.util.toLoadError
import com.elvelin.inventory.navidad.ads.util.toShowError
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.core.pricediscovery.AdCall
import com.elvelin.inventory.navidad.core.pricediscovery.AdCallType
import com.elvelin.inventory.navidad.core.pricediscovery.PriceDiscoveryContext
import com.elvelin.inventory.navidad.core.pricediscovery.hybrid.CallSelector
import com.elvelin.inventory.navidad.o7.services.AdProviderService
import com.elvelin.inventory.navidad.o7.services.AppContextService
import com.elvelin.inventory.navidad.o7.services.LegislationService
import com.elvelin.inventory.navidad.o7.services.PersistenceService
import com.elvelin.sirius.api.SafeAreaInsets
import com.elvelin.sirius.api.SafeAreaMode
import com.elvelin.sirius.api.SafeAreaWindow
import kotlinx.coroutines.flow.MutableStateFlow
import java.math.BigDecimal

/** The example's navidad parts (called from Example). */
fun priceDiscovery() {
    println("== price discovery")
    val pool = listOf(
        AdCall("floor_0.50", AdCallType.Fixed(BigDecimal("0.50"))),
        AdCall("floor_1.20", AdCallType.Fixed(BigDecimal("1.20"))),
        AdCall("floor_3.00", AdCallType.Fixed(BigDecimal("3.00"))),
        AdCall("dynamic", AdCallType.Dynamic),
    )
    // For scale against the pool, 1.25 lies about 4% above the 1.20 floor, while 2.00 is about 67%
    // above 1.20 and 33% below 3.00.
    val selector = CallSelector(snapPercent = 0.1, snapPercentWide = 0.25)
    for (price in listOf("1.25", "2.00")) {
        // The !! turns a null result from select into a NullPointerException here; the
        // destructuring reads its two components as the chosen call and the offered price.
        val (call, offered) = selector.select(PriceDiscoveryContext(pool, emptyList()), BigDecimal(price))!!
        // toPlainString prints the BigDecimal without exponent notation.
        println("calculated price $price -> call ${call.id} offered ${offered.toPlainString()}")
    }
}

/** Plays the SDK's caller: hands AppServices small services of its own. */
private fun appServices(configService: A11ConfigService) = AppServices(
    configService = configService,
    developmentModeService = object : A11DevelopmentModeService {},
    privacyService = object : A11PrivacyService {
        // isChildDirected answers false and doNotSell starts as true in a state flow; this same
        // object is later handed to InitPayloadBuilderImpl.
        override fun isChildDirected(): Boolean? = false
        override val doNotSell = MutableStateFlow<Boolean?>(true)
    },
    persistenceService = object : PersistenceService {},
    legislationService = object : LegislationService {},
    adProviderService = object : AdProviderService {},
    appContextService = object : AppContextService {},
    taskExecutorService = object : TaskExecutorService {},
    publisherProvidedSignalsContext = object : A11PublisherProvidedSignalsContext {
        // A fixed publisher user id in a state flow; this context also goes to the payload
        // builder.
        override val userId = MutableStateFlow<String?>("publisher-user-7")
    },
    lifecycleTelemetry = object : LifecycleTelemetryService {},
)

fun safeAreaAndErrors(activity: Activity) {
    println("== safe area and error mapping")
    // The config stub exposes no config yet and answers every refresh with a default A11Config.
    val services = appServices(object : A11ConfigService {
        override val a11Config = MutableStateFlow<A11Config?>(null)
        override suspend fun refreshOnce(): SiriusResult<A11Config, SiriusError> = SiriusResult.Success(A11Config())
    })
    // Manual mode sets the insets directly, including a negative right inset of -8, and a window
    // 1080 px wide; the two prints after it show what AppServices derives from that mode for the
    // activity.
    services.safeAreaService.setSafeAreaMode(
        SafeAreaMode.Manual(SafeAreaInsets(left = 48, top = 0, right = -8, bottom = 24), SafeAreaWindow(widthPx = 1080))
    )
    println("manual positioning insets: ${services.getSafeAreaPositioningInsets(activity)}")
    println("manual banner width: ${services.getAvailableBannerWidth(activity)} px")
    // Two errors from different code families, config and show, are each mapped to both load and
    // show forms.
    for (error in listOf(SiriusError(ConfigCode.FETCH_TIMEOUT), SiriusError(ShowCode.AD_EXPIRED))) {
        println("${error.code.id} -> load ${error.toLoadError()} (${error.toApiLoadFailReason()}), show ${error.toShowError()} (${error.toApiShowFailReason()})")
    }
}

/**
 * runBlocking lets the suspend calls below run from this plain function and returns only after the
 * whole block, including the work-driving loop, completes.
 */
fun telemetryAndConfigWork(context: Context) = runBlocking {
    println("== telemetry and config refresh work")
    // The app key is set on the holder before any payload or work is built.
    AppKeyHolder.appKey = "demo-app-key"
    val environment = object : EnvironmentInfo {
        override val deviceInfo = EnvironmentInfo.DeviceInfo("Google", "Pixel 8", "15", EnvironmentInfo.ScreenProperties(1080, 2400))
        override val libraryVersion = "1.0.0"
        override val appId = context.packageName
        override val appVersionName = "2.3"
        override val countryCode = "US"
        override val appLanguage = "en"
        override suspend fun requireAdvertisingIdInfo() = EnvironmentInfo.AdvertisingIdInfo("ad-id-0001", false)
    }
    val services = appServices(object : A11ConfigService {
        override val a11Config = MutableStateFlow<A11Config?>(null)
        override suspend fun refreshOnce(): SiriusResult<A11Config, SiriusError> = SiriusResult.Success(A11Config())
    })
    // sequence starts at 0 and is pre-incremented, so the first nextSequenceNumber is 1, the next
    // 2; the instance id never changes.
    val instances = object : A11TelemetryInstanceProvider {
        private var sequence = 0L
        override fun nextSequenceNumber() = ++sequence
        override fun getInstanceId() = "sdk-instance-42"
    }
    // The builder receives the same privacy and publisher-signal stubs that appServices created
    // above.
    val payload = InitPayloadBuilderImpl(environment, services.privacyService, services.publisherProvidedSignalsContext, instances)
    println("init payload: ${payload.build()}")

    // The test WorkManager must be set up before getInstance; SynchronousExecutor runs work on the
    // thread that hands it over instead of a background pool.
    WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    val workManager = WorkManager.getInstance(context)
    // The scheduler takes a factory for its telemetry service; this one prints any reported
    // failure.
    val scheduler = A11ConfigWorkSchedulerImpl(context) { object : A11TelemetryService {
        override fun reportFailure(message: String) = println("telemetry failure: $message")
    } }
    // attempts counts refreshOnce calls: the first returns FETCH_HTTP_ERROR, later ones succeed
    // and also publish the config into a11Config.
    var attempts = 0
    // The runtime is initialized before the refresh is scheduled and shut down only after both
    // passes.
    NavidadRuntime.initialize(object : A11ConfigService {
        override val a11Config = MutableStateFlow<A11Config?>(null)
        override suspend fun refreshOnce(): SiriusResult<A11Config, SiriusError> =
            if (++attempts == 1) SiriusResult.Failure(SiriusError(ConfigCode.FETCH_HTTP_ERROR))
            else SiriusResult.Success(A11Config()).also { a11Config.value = it.value }
    }, scheduler)
    scheduler.scheduleImmediateRefresh(context, 30.seconds)
    // single() throws unless exactly one work item is registered under UNIQUE_IMMEDIATE, so the
    // scheduling call must have enqueued it.
    val id = workManager.getWorkInfosForUniqueWork(A11ConfigWorkSchedulerImpl.UNIQUE_IMMEDIATE).get().single().id
    // The test driver exists only after initializeTestWorkManager; the !! turns its absence into
    // an exception.
    val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
    // Passes it = 0 and it = 1 each mark constraints and initial delay met for the same id, then
    // poll its WorkInfo every 10 ms.
    repeat(2) {
        driver.setAllConstraintsMet(id)
        driver.setInitialDelayMet(id)
        var info = workManager.getWorkInfoById(id).get()!!
        // Polling stops once the work is finished, or once it is ENQUEUED again with
        // runAttemptCount above the pass index. Example: in pass 0 a first run re-enqueued with
        // count 1 ends the wait; pass 1 then needs count 2 or a finished state.
        while (!info.state.isFinished && (info.runAttemptCount <= it || info.state != WorkInfo.State.ENQUEUED)) {
            Thread.sleep(10)
            info = workManager.getWorkInfoById(id).get()!!
        }
        // attempts shows how many times refreshOnce has run by the end of each pass.
        println("immediate refresh attempt ${it + 1}: refreshOnce called $attempts time(s), work is ${info.state}")
    }
    NavidadRuntime.shutdown()
}
