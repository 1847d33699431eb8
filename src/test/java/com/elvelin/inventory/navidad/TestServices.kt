/*
 * Implements the config, privacy and signal services used by the tests and assembles AppServices
 * from them. The config service counts refreshes and replays queued results before falling back to
 * success. The privacy and signal services expose MutableStateFlow values that tests can change
 * between calls. testAppServices fills every other slot with an empty object of its interface,
 * which compiles only if those interfaces declare nothing abstract.
 */
package com.elvelin.inventory.navidad

import com.elvelin.inventory.api.errors.SiriusError
import com.elvelin.inventory.api.errors.SiriusResult
import com.elvelin.inventory.navidad.a11.config.A11Config
import com.elvelin.inventory.navidad.a11.config.A11ConfigService
import com.elvelin.inventory.navidad.a11.dev.A11DevelopmentModeService
import com.elvelin.inventory.navidad.a11.pps.A11PublisherProvidedSignalsContext
import com.elvelin.inventory.navidad.a11.privacy.A11PrivacyService
import com.elvelin.inventory.navidad.a11.telemetry.lifecycle.LifecycleTelemetryService
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.o7.services.AdProviderService
import com.elvelin.inventory.navidad.o7.services.AppContextService
import com.elvelin.inventory.navidad.o7.services.LegislationService
import com.elvelin.inventory.navidad.o7.services.PersistenceService
import kotlinx.coroutines.flow.MutableStateFlow

/** A config service that answers each refresh with the next of [results], then succeeds. */
class TestConfigService(
    config: A11Config? = null,
    private val results: MutableList<SiriusResult<A11Config, SiriusError>> = mutableListOf(),
) : A11ConfigService {
    /**
     * Tests write to this flow to change the config. A refresh with nothing queued returns its
     * value, or a default A11Config when it is null.
     */
    override val a11Config = MutableStateFlow(config)
    /**
     * Counts every call, including those that return a queued failure.
     */
    var refreshes = 0

    override suspend fun refreshOnce(): SiriusResult<A11Config, SiriusError> {
        // Takes one queued result per call, so the list order is the order of outcomes.
        refreshes++
        return results.removeFirstOrNull() ?: SiriusResult.Success(a11Config.value ?: A11Config())
    }
}

/**
 * childDirected is a plain var read on each call, while doNotSell is a flow starting at the given
 * value.
 */
class TestPrivacyService(var childDirected: Boolean? = null, doNotSell: Boolean? = null) : A11PrivacyService {
    override fun isChildDirected() = childDirected
    override val doNotSell = MutableStateFlow(doNotSell)
}

/**
 * The user ID flow starts at the given value, null by default.
 */
class TestSignals(userId: String? = null) : A11PublisherProvidedSignalsContext {
    override val userId = MutableStateFlow(userId)
}

/** The services AppServices holds, as the SDK's caller would hand them in. */
fun testAppServices(configService: A11ConfigService = TestConfigService()) = AppServices(
    configService = configService,
    developmentModeService = object : A11DevelopmentModeService {},
    privacyService = TestPrivacyService(),
    persistenceService = object : PersistenceService {},
    legislationService = object : LegislationService {},
    adProviderService = object : AdProviderService {},
    appContextService = object : AppContextService {},
    taskExecutorService = object : TaskExecutorService {},
    publisherProvidedSignalsContext = TestSignals(),
    lifecycleTelemetry = object : LifecycleTelemetryService {},
)
