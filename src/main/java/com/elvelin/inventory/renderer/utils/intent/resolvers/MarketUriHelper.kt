/*
 * Decides whether a link belongs to an app store and, if so, opens it. handleAsInlineInstallUri
 * acts only when StoreApp maps the URI's scheme to GOOGLE_PLAY and an id parameter is present, and
 * it starts the overlay only if an activity resolves it. handleAsAppMarketUri tests the host or
 * scheme, then hands the URI to UriLaunchHelper.openUriWithStoreFallback and turns any exception
 * into false.
 */
package com.elvelin.inventory.renderer.utils.intent.resolvers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.net.toUri
import com.elvelin.inventory.renderer.utils.intent.resolvers.model.StoreApp
import com.elvelin.inventory.renderer.utils.logger.RLog

/**
 * Helper for handling market:// and other app-market URIs.
 */
object MarketUriHelper {
    fun handleAsInlineInstallUri(uri: Uri, context: Context): Boolean {
        if (StoreApp.getStoreAppForIntentScheme(uri.scheme) != StoreApp.GOOGLE_PLAY) {
            return false
        }
        // Without an id parameter nothing is built and the result is false.
        val packageName = uri.getQueryParameter("id") ?: return false
        // Opens the Play Store inline-install overlay for the package in the id parameter.
        val deepLinkUrl = "https://play.google.com/d?id=$packageName"
        log( "launch deepLinkUrl=$deepLinkUrl" )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            // Pinning the package means resolveActivity below finds nothing when that app is
            // missing.
            setPackage("com.android.vending")
            data = deepLinkUrl.toUri()
            putExtra("overlay", true)
            putExtra("callerId", context.packageName)
        }

        // Checking resolution first avoids ActivityNotFoundException, and the same flag is the
        // return value.
        val canResolve = intent.resolveActivity(context.packageManager) != null

        if (canResolve) {
            // A non-Activity context cannot start an activity without FLAG_ACTIVITY_NEW_TASK.
            if (context is Activity) {
                context.startActivityForResult(intent, 0)
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
        }
        return canResolve
    }

    fun handleAsAppMarketUri(uri: Uri, context: Context): Boolean {
        if (uri.isAppMarketUri) {
            log("URI identified as app market URI, trying to open with openUriWithStoreFallback.")
            // Exceptions from the launch path are logged and reported as false, so the caller
            // never receives them.
            return try {
                val opened = UriLaunchHelper.openUriWithStoreFallback(context, uri)
                log(if (opened) "Action succeeded." else "No app could open the URI.")
                opened
            } catch (e: Exception) {
                logE("Failed to open URI as app market URI.", e)
                false
            }
        }
        return false
    }

    /**
     * Determines whether this URI targets an app market (e.g., Google Play).
     */
    private val Uri.isAppMarketUri: Boolean
        get() {
            val host = this.host?.lowercase()
            return when {
                host == "play.google.com" -> true
                host == "market.android.com" -> true
                scheme.equals("market", ignoreCase = true) -> true
                // These catch scheme-less strings such as
                // "play.google.com/store/apps/details?id=x", which parse with no host, so the host
                // checks miss them.
                this.toString().lowercase().startsWith("play.google.com/") -> true
                this.toString().lowercase().startsWith("market.android.com/") -> true
                else -> false
            }
        }

    /** Logger. */
 private fun log(message: String) {
        RLog.d(RLog.Tag.MRAID, "[MarketUriHelper] $message")
    }

    /** Error logger. */
 private fun logE(message: String, throwable: Throwable? = null) {
        RLog.w(RLog.Tag.MRAID, "[MarketUriHelper] $message", throwable)
    }
}
