/*
 * Chooses one playable media configuration from a parsed VAST response and attaches a companion ad
 * to it. Every media file of every linear creative in each inline ad becomes a VastMediaConfig
 * candidate. Invalid candidates are dropped, and one is selected by orientation and screen size
 * through findClosestItem. Companion ads from the inline creatives go through the same filter,
 * sort, group and closest-match steps. Only constructor values are kept, so one instance can serve
 * several responses.
 */
package com.elvelin.inventory.renderer.internal.vast.parser.picker

import com.elvelin.inventory.renderer.internal.vast.parser.model.Orientation
import com.elvelin.inventory.renderer.internal.vast.parser.model.VastAd
import com.elvelin.inventory.renderer.internal.vast.parser.model.VastCompanion
import com.elvelin.inventory.renderer.internal.vast.parser.model.VastCreative
import com.elvelin.inventory.renderer.internal.vast.parser.model.VastResponse
import com.elvelin.inventory.renderer.utils.logger.RLog
import kotlin.math.abs

/**
 * orientation picks both the group and the compared dimension: screenWidthPx is used only for
 * landscape, screenHeightPx only for portrait.
 */
internal class VastCreativePicker(
    val orientation: Orientation,
    private val screenWidthPx: Int = 0,
    private val screenHeightPx: Int = 0
) {

    /**
     * Returns null when there are no candidates or none is valid. A missing or invalid companion
     * never fails the pick; the config is then returned without a companion being set here.
     */
    fun pickVastMediaConfigFromVastResponse(vastResponse: VastResponse): VastMediaConfig? {

        val vastMediaConfigCandidates = createVastMediaCandidates(vastResponse)

        if (vastMediaConfigCandidates.isEmpty()) {
            log("pickVastMediaConfigFromVastResponse - no media config candidates")
            return null
        }

        val vastMediaConfig = pickVastMediaConfigFromCandidates(vastMediaConfigCandidates)

        if (vastMediaConfig == null) {
            log("pickVastMediaConfigFromVastResponse - no suitable media config candidate")
            return null
        }

        // Companions are gathered from all inline ads, not only from the ad that supplied the
        // chosen media file.
        val vastCompanionCandidates = createVastCompanionCandidates(vastResponse)

        if (vastCompanionCandidates.isNotEmpty()) {
            val companion = pickVastCompanionFromCandidates(vastCompanionCandidates)
            if (companion != null) {
                vastMediaConfig.companion = companion
            }
        }

        return vastMediaConfig
    }

    /**
     * Each inline ad's error URLs are the response-level list followed by the ad's own, built in a
     * new list shared by all candidates of that ad. Impression URLs are copied for each candidate,
     * while click tracking, tracking events and extensions are passed as they are.
     */
    private fun createVastMediaCandidates(vastResponse: VastResponse): List<VastMediaConfig> =
        vastResponse.ads
            .mapNotNull(VastAd::vastInline)
            .flatMap { vastInline ->
                vastInline.errorUrls.let { errorURLs ->
                    vastResponse.errorUrls
                        .toMutableList()
                        .apply { addAll(errorURLs) }
                }.let { errorURLs ->
                    vastInline.creatives
                        .mapNotNull(VastCreative::linear)
                        .flatMap { linear ->
                            linear.mediaFiles.mapNotNull { vastMediaFile ->
                                try {
                                    // If building the config throws NumberFormatException, only
                                    // this media file is skipped, with a warning, and the other
                                    // files still become candidates.
                                    VastMediaConfig(
                                        errorUrls = errorURLs,
                                        impressionUrls = vastInline.impressionUrls.toMutableList(),
                                        icon = linear.icon,
                                        mediaFile = vastMediaFile,
                                        mediaClickThrough = linear.clickThroughUrl,
                                        clickTrackingUrls = linear.clickTrackingUrls,
                                        trackingEventMap = linear.trackingEventUrls,
                                        extensions = vastInline.extensions,
                                        version = vastResponse.version!!,
                                    )
                                } catch (exception: NumberFormatException) {
                                    logW(
                                        msg = "Config for vast media candidate not created",
                                        throwable = exception
                                    )
                                    null
                                }
                            }
                        }
                }
            }

    /**
     * Ads without vastInline are skipped, as for the media candidates.
     */
    private fun createVastCompanionCandidates(vastResponse: VastResponse)
            : List<VastCompanion> = vastResponse.ads.flatMap { vastAd ->
        vastAd.vastInline?.creatives?.flatMap(VastCreative::companionAds).orEmpty()
    }

    /**
     * With zero or one candidate, no sorting or grouping happens, and a single candidate is
     * returned only if valid. With more, sorting by area comes before groupBy, which keeps that
     * order within each group. On equal distance the larger candidate therefore wins, and the
     * fallback starts from the largest overall.
     */
    private fun pickVastMediaConfigFromCandidates(vastMediaConfigCandidates: List<VastMediaConfig>): VastMediaConfig? =
        when (vastMediaConfigCandidates.size) {
            0, 1 -> vastMediaConfigCandidates.firstOrNull().takeIf {
                isMediaConfigValid(it)
            }

            else -> vastMediaConfigCandidates
                .filter(::isMediaConfigValid) // filter out invalid candidates
                .sortedByDescending { it.width * it.height } // and sort remaining
                .groupBy {
                    // Square media, with width equal to height, counts as portrait.
                    if (it.width > it.height) {
                        Orientation.LANDSCAPE
                    } else {
                        Orientation.PORTRAIT
                    }
                }.let { candidates ->
                    // pick the candidate closest to the screen size in the current orientation,
                    // otherwise fall back to the first remaining one
                    if (orientation == Orientation.LANDSCAPE) {
                        // Example: landscape, screenWidthPx 1280, widths 1920, 1280, 640 give deltas
                        // 640, 0, 640 and pick 1280. With the default screen size 0 the smallest
                        // selected dimension wins. Without a group for this orientation, the
                        // fallback is the largest valid candidate overall, since the first group
                        // starts with it.
                        findClosestItem(candidates[Orientation.LANDSCAPE], { it.width }, screenWidthPx)
                            ?: candidates.values.flatten().firstOrNull()
                    } else {
                        // Mirrors the landscape branch using heights: heights 1920, 1080 and 720
                        // with screenHeightPx 1280 give deltas 640, 200 and 560, so 1080 is
                        // picked.
                        findClosestItem(candidates[Orientation.PORTRAIT], { it.height }, screenHeightPx)
                            ?: candidates.values.flatten().firstOrNull()
                    }
                }
        }

    /**
     * Empty impression URLs or tracking events only log a warning. A config is rejected when it
     * lacks a click-through URL, a media file or a URL, has width or height given as the text "0",
     * or has type application/javascript.
     */
    private fun isMediaConfigValid(config: VastMediaConfig?): Boolean =
        when {
            config == null -> false
            else -> config.also {
                if (it.impressionUrls.isEmpty()) {
                    logW("impression urls empty")
                }
                if (it.trackingEventMap.isEmpty()) {
                    logW("tracking event map empty")
                }
            }.let { validConfig ->
                val mediaFile = validConfig.mediaFile
                when {
                    validConfig.mediaClickThrough == null -> false
                    else -> when (mediaFile) {
                        null -> false

                        else -> with(mediaFile) {
                            when {
                                height == "0" -> false
                                width == "0" -> false
                                type == "application/javascript" -> false
                                url == null -> false
                                else -> true
                            }
                        }
                    }
                }
            }
        }

    /**
     * Same selection as for media configs, applied to companions: one companion only needs to pass
     * isValid, while several are filtered, sorted by area, grouped with squares as portrait, and
     * matched by width or height.
     */
    private fun pickVastCompanionFromCandidates(vastCompanionCandidates: List<VastCompanion>): VastCompanion? =
        when (vastCompanionCandidates.size) {
            0, 1 -> vastCompanionCandidates.firstOrNull().takeIf { isValid(it) }
            else -> vastCompanionCandidates
                // filter out invalid candidates
                .filter { isValid(it) }
                // sort remaining
                .sortedByDescending { it.width * it.height }
                // group companion ads by orientation
                .groupBy {
                    when {
                        (it.width > it.height) -> Orientation.LANDSCAPE
                        else -> Orientation.PORTRAIT
                    }
                }.let { candidates ->
                    // pick the candidate closest to the screen size in the current orientation,
                    // otherwise fall back to the first remaining one
                    if (orientation == Orientation.LANDSCAPE) {
                        findClosestItem(candidates[Orientation.LANDSCAPE], { it.width }, screenWidthPx)
                            ?: candidates.values.flatten().firstOrNull()
                    } else {
                        findClosestItem(candidates[Orientation.PORTRAIT], { it.height }, screenHeightPx)
                            ?: candidates.values.flatten().firstOrNull()
                    }
                }
        }

    /**
     * A companion is valid when its HTML or static resource is non-empty; an empty click-through
     * only logs a warning.
     */
    private fun isValid(companion: VastCompanion?): Boolean {
        if (companion == null) {
            log("VastCompanion is null")
            return false
        }

        // at least one (static or html) resource must not be null or empty
        if (companion.htmlResource.isNullOrEmpty() && companion.staticResource.isNullOrEmpty()) {
            log("both static and html resources are empty/null")
            return false
        }

        if (companion.companionClickThroughUrl.isNullOrEmpty()) {
            logW("companion click through is empty/null")
        }

        return true
    }

    /**
     * Debug and warning logs both use the VAST tag with a fixed class prefix.
     */
    private fun log(msg: String, throwable: Throwable? = null) {
        RLog.d(RLog.Tag.VAST, "[VastCreativePicker] $msg", throwable)
    }

    private fun logW(msg: String, throwable: Throwable? = null) {
        RLog.w(RLog.Tag.VAST, "[VastCreativePicker] $msg", throwable)
    }

    /**
     * Returns the item whose selected value is closest to [targetValue]; on equal distance the
     * earlier item wins. Returns 'null' if [items] is null or empty.
     */
    private fun <T> findClosestItem(items: List<T>?, selector: (T) -> Int, targetValue: Int): T? =
        items?.iterator()?.let { iterator ->
            if (iterator.hasNext()) {
                var closestCandidate = iterator.next()
                // A single item is returned without calling selector.
                if (!iterator.hasNext()) {
                    closestCandidate
                } else {
                    var smallestDelta = abs(selector(closestCandidate) - targetValue)
                    do {
                        val candidate = iterator.next()
                        val delta = abs(selector(candidate) - targetValue)
                        // The strict comparison keeps the earlier item on ties: with target 720,
                        // values 1080 and 360 both give delta 360, so 1080 stays.
                        if (smallestDelta > delta) {
                            smallestDelta = delta
                            closestCandidate = candidate
                        }
                    } while (iterator.hasNext())
                    closestCandidate
                }
            } else {
                null
            }
        }
}
