package com.elvelin.inventory.navidad.core.yieldoptimizer.cacher

import com.elvelin.inventory.navidad.core.pricediscovery.AdCall

import java.math.BigDecimal

import kotlin.time.Duration

/**
 * Configuracion del Cacher.
 *
 * `notificationTimeout` es el tiempo maximo hasta que el callback del usuario
 * se entrega. `null` = sin SLA (espera indefinida).
 */
internal class CacherConfiguration(
    /** Ad calls a usar para precargar; no puede ser vacia. */
    val adCalls: List<AdCall>,
    /** Techo de prefetchs simultaneos (>= 1). */
    val maxConcurrentAdCalls: Int = 1,
    /** Margen aditivo para el timeout. */
    val timeoutGrace: Duration = Duration.ZERO,
    /** Factor sigma para el grace. `null` = sin uso. */
    val timeoutGraceSigma: Double? = null,

    /** Factor de inflacion EMA para el grace. `null` = sin uso. */
    val timeoutGraceEmaFactor: Double? = null,

    /**
     * Coeficiente del IQR en el calculo EMA del grace.
     * Default `0.3`.
     */
    val timeoutGraceEmaAlpha: Double = 0.3,

    /** Cap absoluto del grace EMA. `null` = sin cap. */
    val timeoutGraceEmaMax: Duration? = null,

    /** Tiempo maximo hasta la entrega del callback. `null` = sin SLA. */
    val notificationTimeout: Duration? = null,
    /** Capacidad pedida del ring buffer de cache. */
    adCacheCapacity: Int = 1,
    /** Politica de no-fill. */
    val noFill: NoFillConfig = NoFillConfig(),
    /** Umbral minimo del floor (>= 0). `null` = sin threshold. */
    val minSettingFloorPriceThreshold: BigDecimal? = null,
    /** Cuando re-evaluar el floor. */
    val updateOn: PriceDiscoveryUpdateOn = PriceDiscoveryUpdateOn.BOTH,
    /** Techo del eCPM; se normaliza con [EcpmUpdateCap.resolve]. */
    ecpmUpdateCap: BigDecimal? = null,
) {
    /** Capacidad efectiva del ring buffer, acotada a `adCalls.size`. */
    val adCacheCapacity: Int = minOf(adCacheCapacity, adCalls.size).coerceAtLeast(0)

    /** Techo de eCPM normalizado. */
    val ecpmUpdateCap: BigDecimal? = EcpmUpdateCap.resolve(ecpmUpdateCap)

    /**
     * Properties declared above are initialized before this block, so adCacheCapacity and
     * ecpmUpdateCap are computed even for input that then throws here.
     */
    init {
        // An empty list makes require throw IllegalArgumentException.
        require(adCalls.isNotEmpty()) { "adCalls must not be empty" }
        require(maxConcurrentAdCalls >= 1) { "maxConcurrentAdCalls must be >= 1" }
        // A zero loadTimeout is rejected as well as a negative one.
        require(adCalls.all { it.loadTimeout > Duration.ZERO }) {
            "all adCalls must have loadTimeout > 0"
        }
        // A null threshold skips the check; a non-null value of exactly zero passes.
        if (minSettingFloorPriceThreshold != null) {
            require(minSettingFloorPriceThreshold >= BigDecimal.ZERO) {
                "minSettingFloorPriceThreshold must be >= 0"
            }
        }
    }
}
