package com.elvelin.sirius.api

/** The app's listener for the best ad loaded so far. */
interface BestLoadedAdListener {
    fun notify(info: AdInfo)
}

/** Why a load failed, as the app is told. */
enum class LoadError {
    WRONG_APP_KEY,
    TIMEOUT,
    NO_NETWORK,
    NETWORK,
    MISSING_CONFIG,
    CONFIG_PARSE_FAILED,
    INVALID_HOST_URL,
    NO_FILL,
    INTERRUPTED,
    MISSING_SELECTORS,
    MISSING_ADAPTERS,
    INVALID_AD_UNIT,
    INVALID_CONFIG,
    OTHER,
}

/** Why a show failed, as the app is told. */
enum class ShowError { OTHER, AD_NOT_READY, AD_EXPIRED }
