package com.elvelin.inventory.api.a11

// ───────────────────────────────────────────────────────────────────────────
// Banners
// ───────────────────────────────────────────────────────────────────────────

/**
 * Banner ad sizes.
 *
 * Public catalog
 * --------------
 * - fixed sizes
 * - adaptive sizes
 *
 * @see A11ModalAdSize
 */
sealed interface A11BannerAdSize : A11ModalAdSize {

    /** Standard BANNER — 320×50 dp. */
    data object Standard : A11BannerAdSize {
        const val WIDTH_DP = 320
        const val HEIGHT_DP = 50
    }

    /**
     * Anchored adaptive banner.
     *
     * - [widthDp] optional width in dp; must be > 0 when provided
     */
    data class AnchoredAdaptive(
        val widthDp: Int? = null,
    ) : A11BannerAdSize {
        init {
            // Zero or negative widths fail construction with IllegalArgumentException; null is
            // accepted.
            require(widthDp == null || widthDp > 0) { "widthDp must be > 0 when provided" }
        }
    }

    /**
     * Inline adaptive banner.
     *
     * - [widthDp] optional width in dp
     *
     * @property maxHeightDp optional max height in dp
     */
    data class InlineAdaptive @JvmOverloads constructor(
        val widthDp: Int? = null,
        val maxHeightDp: Int? = null,
    ) : A11BannerAdSize
}
