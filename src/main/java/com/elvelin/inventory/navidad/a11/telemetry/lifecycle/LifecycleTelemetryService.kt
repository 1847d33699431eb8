package com.elvelin.inventory.navidad.a11.telemetry.lifecycle

/** Reports ad lifecycle events; handed in by the SDK's caller. */
interface LifecycleTelemetryService
