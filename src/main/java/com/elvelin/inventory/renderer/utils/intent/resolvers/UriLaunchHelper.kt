/*
 * Opens a link, falling back first to an app store and then to a browser fallback URL carried
 * inside an intent: URI. tryLaunchUrlWithStoreFallback builds an intent, tries to start it, and on
 * failure builds a store URL from the package name or query and tries that. It has three results:
 * true means launched, false means the intent URI was unparseable, and null means no launch
 * worked. Only null makes openUriWithStoreFallback call resolveFallbackUri and run a second
 * attempt.
 */
package com.elvelin.inventory.renderer.utils.intent.resolvers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.net.toUri
import com.elvelin.inventory.renderer.utils.intent.resolvers.model.StoreApp
import com.elvelin.inventory.renderer.utils.logger.RLog
import java.net.URLDecoder

/**
 * Utilities for opening URIs, optionally via Web Fallback URL (Web → App transition).
 */
object UriLaunchHelper {

    /**
     * Opens [uri] with a fallback to its web fallback URL (web to app transition).
     */
    fun openUriWithStoreFallback(context: Context, uri: Uri): Boolean {
        // Any non-null result, true or false, ends here; only null moves on to the fallback URL.
        tryLaunchUrlWithStoreFallback(context, uri)?.let { return it }

        // Only intent: URIs can carry a fallback, so any other URI ends with false.
        val fallbackUri = resolveFallbackUri(uri) ?: return false
        log("Retrying with fallback URI: $fallbackUri")

        tryLaunchUrlWithStoreFallback(context, fallbackUri)?.let { return it }

        return false
    }

    private fun tryLaunchUrlWithStoreFallback(
        context: Context,
        uri: Uri
    ): Boolean? {
        // An unparseable intent: URI returns false, which also stops the caller from trying a
        // fallback.
        val intent = if (uri.scheme.equals("intent", ignoreCase = true)) {
            try {
                // Ad content may name any component or selector, so both are cleared and only a
                // browsable activity can open the link.
                Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    component = null
                    selector = null
                }
            } catch (t: Throwable) {
                return false
            }
        } else {
            Intent(Intent.ACTION_VIEW, uri)
        }

        if (tryToLaunchIntent(context, intent)) return true

        // An empty package counts as absent. A package always selects GOOGLE_PLAY; otherwise the
        // store is found by scheme, then by the data's domain, and with no match the method
        // returns null.
        val packageName = intent.`package`?.takeIf { it.isNotEmpty() }
        val storeApp = when {
            packageName != null -> StoreApp.GOOGLE_PLAY
            else -> StoreApp.getStoreAppForIntentScheme(intent.scheme)
                ?: StoreApp.getStoreAppForIntentDomain(intent.data)
                ?: return null
        }

        // With package com.example.app this gives "id=com.example.app". Otherwise the raw query of
        // the intent data, then of the original URI, is used; with no query the method returns
        // null.
        val id = packageName?.let { "id=$it" } ?: intent.data?.query ?: uri.query ?: return null
        // storeApp.query serves as a format template, with id as its argument.
        val storeUrl = String.format(storeApp.query, id)
        val marketIntent = Intent(Intent.ACTION_VIEW, storeUrl.toUri())
        if (tryToLaunchIntent(context, marketIntent)) return true

        return null
    }

    private fun tryToLaunchIntent(context: Context, intentToLaunch: Intent): Boolean {
        // The flag is added to the caller's intent object itself, as non-Activity contexts
        // require.
        if (context !is Activity) {
            intentToLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // Any Throwable, such as ActivityNotFoundException when nothing handles the intent, is
        // logged and reported as false.
        return try {
            val url = intentToLaunch.toUri(0)
            val actionToLaunch = intentToLaunch.action
            log("Opening intent $intentToLaunch with url $url, action: $actionToLaunch")
            context.startActivity(intentToLaunch)
            true
        } catch (e: Throwable) {
            log("startActivity failed for $intentToLaunch: $e")
            false
        }
    }

    private fun resolveFallbackUri(uri: Uri): Uri? {
        val scheme = uri.scheme ?: return null
        if (!scheme.equals("intent", ignoreCase = true)) return null

        val intent = try {
            Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
        } catch (_: Throwable) {
            return null
        }

        // First source: the parsed extra, returned as is without decoding when non-empty.
        intent.getStringExtra(FALLBACK_EXTRA_KEY)
            ?.takeIf { it.isNotEmpty() }
            ?.let { return it.toUri() }

        val intentData = intent.dataString ?: return null
        if (!intentData.contains(FALLBACK_EXTRA)) return null

        val fallbackPart = intentData
            .split(";")
            .firstOrNull { it.startsWith(FALLBACK_EXTRA) }
            ?: return null
        val encodedUrl = fallbackPart.substringAfter('=', "")
        // A segment with no '=' or an empty value gives no fallback.
        if (encodedUrl.isEmpty()) return null

        val decoded = try {
            // Malformed percent escapes make decode throw, and that case returns null.
            URLDecoder.decode(encodedUrl, "UTF-8")
        } catch (_: Throwable) {
            return null
        }
        return Uri.parse(decoded)
    }

    /**
     * Logger.
     */
    private fun log(message: String) {
        RLog.d(RLog.Tag.LINKS, "[UriLaunchHelper] $message")
    }

    /**
     * Constant for fallback URL extra in intent URIs.
     */
    private const val FALLBACK_EXTRA = "S.browser_fallback_url"

    /**
     * The key Intent.parseUri stores that extra under: it drops the "S." type prefix.
     */
    private const val FALLBACK_EXTRA_KEY = "browser_fallback_url"
}
