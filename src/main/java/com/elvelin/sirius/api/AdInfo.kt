package com.elvelin.sirius.api

/** What the app is told about an ad. */
data class AdInfo(val adNetworkName: String?)
