package com.elvelin.inventory.navidad.ads.util

import com.elvelin.inventory.api.errors.ConfigCode
import com.elvelin.inventory.api.errors.MediationErrorCode
import com.elvelin.inventory.api.errors.NetworkCode
import com.elvelin.inventory.api.errors.SelectionCode
import com.elvelin.inventory.api.errors.ShowCode
import com.elvelin.inventory.api.errors.SiriusError
import com.elvelin.sirius.api.LoadError
import com.elvelin.sirius.api.ShowError

/**
 * Maps a module [SiriusError] produced during the load phase to the public
 * [LoadError] vocabulary. Unclassified codes fall back to [LoadError.OTHER].
 */
public fun SiriusError.toLoadError(): LoadError = when (code) {
    // There is no else branch, so this when must cover every code type; a new code fails
    // compilation until it is mapped here.
    ConfigCode.APP_KEY_MISMATCH -> LoadError.WRONG_APP_KEY
    ConfigCode.FETCH_TIMEOUT -> LoadError.TIMEOUT
    ConfigCode.NO_NETWORK -> LoadError.NO_NETWORK
    ConfigCode.FETCH_HTTP_ERROR -> LoadError.NETWORK
    // An unknown fetch failure counts as missing configuration, not a network error. The string
    // reasons below agree ("no-configuration").
    ConfigCode.FETCH_FAILED_UNKNOWN -> LoadError.MISSING_CONFIG
    ConfigCode.FETCH_FAILED_IO -> LoadError.NETWORK
    ConfigCode.PARSE_FAILED -> LoadError.CONFIG_PARSE_FAILED
    // Only this mapping keeps a distinct host-URL error. The string reasons and selection-start
    // tokens fold it into "network-error".
    ConfigCode.INVALID_HOST_URL -> LoadError.INVALID_HOST_URL
    NetworkCode.NO_NETWORK -> LoadError.NO_NETWORK
    SelectionCode.TIMEOUT -> LoadError.TIMEOUT
    SelectionCode.NO_FILL -> LoadError.NO_FILL
    SelectionCode.INTERRUPTED -> LoadError.INTERRUPTED
    SelectionCode.MISSING_SELECTORS -> LoadError.MISSING_SELECTORS
    SelectionCode.MISSING_ADAPTERS -> LoadError.MISSING_ADAPTERS
    SelectionCode.MISSING_AD_UNIT -> LoadError.INVALID_AD_UNIT
    SelectionCode.INVALID_CONFIG -> LoadError.INVALID_CONFIG
    SelectionCode.UNKNOWN -> LoadError.OTHER
    SelectionCode.RTB_UNKNOWN -> LoadError.OTHER
    is ShowCode -> LoadError.OTHER
}

/**
 * Maps a module [SiriusError] produced during the load phase to the public
 * load-fail-reason string vocabulary. Unclassified codes fall back to `"other"`.
 */
internal fun SiriusError.toApiLoadFailReason(): String = when (code) {
    // INTERRUPTED, UNKNOWN, RTB_UNKNOWN and every ShowCode have no case here and reach the else
    // branch, giving "other".
    ConfigCode.APP_KEY_MISMATCH -> "wrong-app-key"
    ConfigCode.FETCH_TIMEOUT, SelectionCode.TIMEOUT -> "timeout"
    ConfigCode.NO_NETWORK, NetworkCode.NO_NETWORK -> "no-network"
    ConfigCode.FETCH_HTTP_ERROR, ConfigCode.FETCH_FAILED_IO, ConfigCode.INVALID_HOST_URL ->
        "network-error"
    ConfigCode.FETCH_FAILED_UNKNOWN, ConfigCode.PARSE_FAILED, SelectionCode.INVALID_CONFIG ->
        "no-configuration"
    // Selection-start reasons have no no-fill token and map this code to "other" instead.
    SelectionCode.NO_FILL -> "no-fill"
    SelectionCode.MISSING_SELECTORS -> "no-selectors"
    SelectionCode.MISSING_ADAPTERS -> "no-adapters"
    SelectionCode.MISSING_AD_UNIT -> "invalid-ad-unit"
    else -> "other"
}

/**
 * Maps a module [SiriusError] produced during the show phase to the public
 * show-fail-reason string vocabulary. Unclassified codes fall back to `"other"`.
 */
internal fun SiriusError.toApiShowFailReason(): String = when (code) {
    // AD_INCOMPLETE gets its own string here, although toShowError maps it to ShowError.OTHER.
    ShowCode.AD_NOT_READY -> "ad-not-ready"
    ShowCode.AD_EXPIRED -> "ad-expired"
    ShowCode.AD_INCOMPLETE -> "ad-incomplete"
    else -> "other"
}

/**
 * Maps a module [SiriusError] produced during the show phase to the public
 * [ShowError] vocabulary. Unclassified codes fall back to [ShowError.OTHER].
 */
public fun SiriusError.toShowError(): ShowError = when (code) {
    // As in toLoadError, there is no else branch, so every code must be listed. Only AD_NOT_READY
    // and AD_EXPIRED get a specific ShowError.
    ConfigCode.APP_KEY_MISMATCH -> ShowError.OTHER
    ConfigCode.FETCH_TIMEOUT -> ShowError.OTHER
    ConfigCode.NO_NETWORK -> ShowError.OTHER
    ConfigCode.FETCH_HTTP_ERROR -> ShowError.OTHER
    ConfigCode.FETCH_FAILED_UNKNOWN -> ShowError.OTHER
    ConfigCode.FETCH_FAILED_IO -> ShowError.OTHER
    ConfigCode.PARSE_FAILED -> ShowError.OTHER
    ConfigCode.INVALID_HOST_URL -> ShowError.OTHER
    NetworkCode.NO_NETWORK -> ShowError.OTHER
    is SelectionCode -> ShowError.OTHER
    ShowCode.MISSING_VIEW_CONTAINER -> ShowError.OTHER
    ShowCode.NO_NATIVE_VIEWS_GIVEN -> ShowError.OTHER
    ShowCode.AD_NOT_READY -> ShowError.AD_NOT_READY
    ShowCode.AD_EXPIRED -> ShowError.AD_EXPIRED
    ShowCode.AD_INCOMPLETE -> ShowError.OTHER
    ShowCode.UNKNOWN -> ShowError.OTHER
}

/**
 * Reason tokens that are passed through unchanged by [toSelectionStartFailReason].
 */
private val SELECTION_START_FAIL_VOCABULARY = setOf(
    "wrong-app-key",
    "no-configuration",
    "invalid-ad-unit",
    "timeout",
    "other",
    "no-selectors",
    "no-adapters",
    "no-network",
    "network-error",
)

/**
 * Error code id → selection start fail reason token.
 */
private val SELECTION_START_FAIL_REASONS = mapOf(
    "config.app_key_mismatch" to "wrong-app-key",
    "config.fetch.timeout" to "timeout",
    "config.fetch.no_network" to "no-network",
    "config.fetch.http_error" to "network-error",
    "config.fetch.io" to "network-error",
    "config.invalid_host_url" to "network-error",
    "config.fetch.unknown" to "no-configuration",
    "config.parse.failed" to "no-configuration",
    "selection.invalid_config" to "no-configuration",
    "selection.timeout" to "timeout",
    "selection.no_fill" to "other",
    "selection.missing_selectors" to "no-selectors",
    "selection.missing_adapters" to "no-adapters",
    "selection.missing_ad_unit" to "invalid-ad-unit",
)

/**
 * Maps a [SiriusError] to a selection start fail reason token by routing on
 * the id of its code.
 */
internal fun SiriusError.toSelectionStartFailReason(): String = code.id.toSelectionStartFailReason()

/**
 * Returns the string itself if it already is a known reason token, otherwise
 * looks it up as an error code id, falling back to `"other"`.
 */
internal fun String.toSelectionStartFailReason(): String = when {
    // The token check runs first, so an existing token passes unchanged. For example, "timeout"
    // stays "timeout", "selection.no_fill" becomes "other", and "no-fill" (not a token) becomes
    // "other".
    this in SELECTION_START_FAIL_VOCABULARY -> this
    else -> SELECTION_START_FAIL_REASONS[this] ?: "other"
}
