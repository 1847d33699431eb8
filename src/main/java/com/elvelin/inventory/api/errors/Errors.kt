/*
 * Defines the module's error codes, with one enum for each stage (config, network, selection,
 * show), and a result type that holds either a value or an error. Each code's id is a dotted
 * string that starts with its stage. SiriusError wraps any code, and errorOrNull takes the error
 * out of a failed result.
 */
package com.elvelin.inventory.api.errors

/** A module error code; [id] is its stable name. */
sealed interface MediationErrorCode {
    /**
     * The id starts with the stage, as in "config.fetch.timeout", so NO_NETWORK in ConfigCode and
     * NO_NETWORK in NetworkCode still have different ids.
     */
    val id: String
}

enum class ConfigCode(override val id: String) : MediationErrorCode {
    APP_KEY_MISMATCH("config.app_key_mismatch"),
    FETCH_TIMEOUT("config.fetch.timeout"),
    NO_NETWORK("config.fetch.no_network"),
    FETCH_HTTP_ERROR("config.fetch.http_error"),
    FETCH_FAILED_UNKNOWN("config.fetch.unknown"),
    FETCH_FAILED_IO("config.fetch.io"),
    PARSE_FAILED("config.parse.failed"),
    INVALID_HOST_URL("config.invalid_host_url"),
}

enum class NetworkCode(override val id: String) : MediationErrorCode {
    NO_NETWORK("network.no_network"),
}

enum class SelectionCode(override val id: String) : MediationErrorCode {
    TIMEOUT("selection.timeout"),
    NO_FILL("selection.no_fill"),
    INTERRUPTED("selection.interrupted"),
    MISSING_SELECTORS("selection.missing_selectors"),
    MISSING_ADAPTERS("selection.missing_adapters"),
    MISSING_AD_UNIT("selection.missing_ad_unit"),
    INVALID_CONFIG("selection.invalid_config"),
    UNKNOWN("selection.unknown"),
    RTB_UNKNOWN("selection.rtb_unknown"),
}

enum class ShowCode(override val id: String) : MediationErrorCode {
    MISSING_VIEW_CONTAINER("show.missing_view_container"),
    NO_NATIVE_VIEWS_GIVEN("show.no_native_views_given"),
    AD_NOT_READY("show.ad_not_ready"),
    AD_EXPIRED("show.ad_expired"),
    AD_INCOMPLETE("show.ad_incomplete"),
    UNKNOWN("show.unknown"),
}

data class SiriusError(val code: MediationErrorCode)

/** The outcome of a module operation: a value or an error. */
sealed class SiriusResult<out T, out E> {
    /**
     * The other type parameter is Nothing, and both parameters are out, so Success<T> fits any
     * SiriusResult<T, E> and Failure<E> fits any SiriusResult<T, E>.
     */
    data class Success<T>(val value: T) : SiriusResult<T, Nothing>()
    data class Failure<E>(val error: E) : SiriusResult<Nothing, E>()
}

/**
 * Uses a safe cast, so a Success gives null; for example,
 * Failure(SiriusError(SelectionCode.NO_FILL)).errorOrNull() returns that SiriusError.
 */
fun <E> SiriusResult<*, E>.errorOrNull(): E? = (this as? SiriusResult.Failure<E>)?.error
