package com.elvelin.inventory.navidad.a11.telemetry.logger

import com.elvelin.felis.base.logger.internal
import timber.log.Timber

/** Internal log lines of the telemetry delivery. */
val Timber.Forest.internalTelemetry: Timber.Tree
    get() = internal("telemetry")
