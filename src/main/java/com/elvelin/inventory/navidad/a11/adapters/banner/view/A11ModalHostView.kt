/*
 * A FrameLayout that hosts one rendered ad view, centres it horizontally, pads itself with
 * safe-area insets on the anchored side and sizes its own height from the ad size. Anchor and
 * inset changes both run updateSafeAreaPadding, which defers the work while the attached window
 * lacks focus and replays it from onWindowFocusChanged. Once an ad size is known, each padding
 * change re-runs applyAdSizeToHost so the host height and minimum height include the new vertical
 * padding.
 */
package com.elvelin.inventory.navidad.a11.adapters.banner.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import com.elvelin.inventory.api.a11.A11BannerAdSize
import com.elvelin.inventory.api.a11.A11ModalAdSize
import com.elvelin.inventory.api.a11.A11MrecSize
import com.elvelin.inventory.navidad.a11.insets.NO_INSETS
import com.elvelin.sirius.api.BannerAnchor
import com.elvelin.sirius.api.SafeAreaInsets
import kotlin.math.roundToInt
import timber.log.Timber

public class A11ModalHostView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Reassigning the same anchor does nothing; NONE drops all insets from the padding.
     */
    public var safeAreaAnchor: BannerAnchor = BannerAnchor.NONE
        set(value) {
            if (field == value) return
            field = value
            updateSafeAreaPadding()
        }

    /**
     * Raw insets as last applied; the anchor decides which of their sides become padding.
     */
    private var safeAreaInsets: SafeAreaInsets = NO_INSETS
    /**
     * Set when an update was skipped for lack of focus and cleared by the next update that runs.
     */
    private var hasPendingSafeAreaUpdate = false
    /**
     * Null until applyAdSize is called; until then padding changes only request a layout.
     */
    private var adSize: A11ModalAdSize? = null

    /**
     * When non-null and the view is attached, this replaces hasWindowFocus() in the defer
     * decision; it is ignored while detached.
     */
    internal var windowFocusOverride: Boolean? = null

    /**
     * Children may draw into the padding and beyond their own bounds.
     */
    init {
        clipChildren = false
        clipToPadding = false
    }

    public fun applySafeAreaInsets(insets: SafeAreaInsets) {
        if (safeAreaInsets == insets) return
        safeAreaInsets = insets
        updateSafeAreaPadding()
    }

    private fun updateSafeAreaPadding() {
        // A detached view never defers, because the check below also requires attachment, so
        // padding is applied at once before attach.
        val hasFocus = if (isAttachedToWindow && windowFocusOverride != null) {
            windowFocusOverride!!
        } else {
            hasWindowFocus()
        }

        // Defer the update until the window regains focus
        if (isAttachedToWindow && !hasFocus) {
            hasPendingSafeAreaUpdate = true
            return
        }

        hasPendingSafeAreaUpdate = false
        // Example: insets top 40 and bottom 60 with anchor TOP give padding top 40, bottom 0;
        // BOTTOM gives top 0, bottom 60; left and right are kept for both.
        val effectiveInsets = when (safeAreaAnchor) {
            BannerAnchor.TOP -> safeAreaInsets.copy(bottom = 0)
            BannerAnchor.BOTTOM -> safeAreaInsets.copy(top = 0)
            BannerAnchor.NONE -> NO_INSETS
        }
        val left = effectiveInsets.left
        val top = effectiveInsets.top
        val right = effectiveInsets.right
        val bottom = effectiveInsets.bottom
        // Unchanged padding skips both setPadding and the re-layout.
        if (paddingLeft == left && paddingTop == top && paddingRight == right && paddingBottom == bottom) return

        setPadding(
            left, top, right, bottom
        )
        // With an ad size known, the host height is rebuilt because it includes vertical padding.
        adSize?.let { applyAdSizeToHost(it) } ?: requestLayout()
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        // Focus gain alone changes nothing; only a deferred update is replayed.
        if (hasWindowFocus && hasPendingSafeAreaUpdate) {
            updateSafeAreaPadding()
        }
    }


    /**
     * The host holds at most one child, so any previous one is removed first.
     */
    public fun setRenderedAdView(adView: View?) {
        removeAllViews()
        if (adView == null) {
            requestLayout()
            return
        }

        (adView.parent as? FrameLayout)?.removeView(adView)
        // A parent other than a FrameLayout survives the removal above, so the error is logged and
        // the host stays empty.
        adView.parent?.let { currentParent ->
            if (currentParent !== this) {
                Timber.wtf(IllegalStateException("Ad view already has a different parent: ${currentParent.javaClass.name}"))
                return
            }
        }

        // Layout params are normalised before the view is added.
        addView(adView, normalizeChildLayoutParams(adView))
        requestLayout()
    }

    /**
     * Same effect as setRenderedAdView(null).
     */
    public fun clearRenderedAdView() {
        removeAllViews()
        requestLayout()
    }

    public fun applyAdSize(adSize: A11ModalAdSize) {
        // An equal size skips resizing the host.
        if (this.adSize == adSize) return
        this.adSize = adSize
        applyAdSizeToHost(adSize)
    }

    /**
     * Non-positive sizes become WRAP_CONTENT, e.g. a child with MATCH_PARENT width (-1) or width 0
     * is wrapped, so it never stretches to fill the host.
     */
    private fun normalizeChildLayoutParams(child: View): LayoutParams {
        return when (val lp = child.layoutParams) {
            is LayoutParams -> lp.apply {
                if (width <= 0) width = WRAP_CONTENT
                if (height <= 0) height = WRAP_CONTENT
                // The horizontal part of the gravity is replaced; the vertical part is kept, and
                // an unset gravity has none.
                val vertical = if (gravity == LayoutParams.UNSPECIFIED_GRAVITY) 0 else gravity and Gravity.VERTICAL_GRAVITY_MASK
                // Example: gravity BOTTOM|START becomes BOTTOM|CENTER_HORIZONTAL.
                gravity = vertical or Gravity.CENTER_HORIZONTAL
            }

            // A child without params is wrapped in both directions and centred horizontally.
            null -> LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER_HORIZONTAL)
            else -> LayoutParams(lp).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                if (width <= 0) width = WRAP_CONTENT
                if (height <= 0) height = WRAP_CONTENT
            }
        }
    }

    private fun applyAdSizeToHost(adSize: A11ModalAdSize) {
        // A positive height gets vertical padding added, e.g. MREC 250dp at density 2 is 500px,
        // plus padding top 40 gives 540; WRAP_CONTENT stays negative with no padding added.
        val mainAxisSize = resolveHostHeightPx(adSize).let { height ->
            if (height > 0) height + paddingTop + paddingBottom else height
        }

        // Existing params are reused and modified in place; width is always forced to
        // MATCH_PARENT.
        val nextParams = (layoutParams ?: LayoutParams(MATCH_PARENT, mainAxisSize)).apply {
            width = MATCH_PARENT
            height = mainAxisSize
        }
        layoutParams = nextParams
        // The minimum height reserves room even when adaptive banners use WRAP_CONTENT, with
        // padding included.
        minimumHeight = resolveMinimumHostHeightPx(adSize) + paddingTop + paddingBottom

        requestLayout()
    }

    /**
     * Minimum height in pixels reserved for the given ad size, without padding.
     */
    private fun resolveMinimumHostHeightPx(adSize: A11ModalAdSize): Int {
        // Every banner size, adaptive ones included, reserves the standard banner height.
        return when (adSize) {
            is A11BannerAdSize -> dpToPx(A11BannerAdSize.Standard.HEIGHT_DP)
            A11MrecSize -> dpToPx(250)
        }
    }

    private fun resolveHostHeightPx(adSize: A11ModalAdSize): Int {
        // Adaptive banners let the host wrap its content; fixed sizes get an exact pixel height.
        return when (adSize) {
            is A11BannerAdSize.AnchoredAdaptive -> WRAP_CONTENT
            is A11BannerAdSize.InlineAdaptive -> WRAP_CONTENT
            A11BannerAdSize.Standard -> dpToPx(A11BannerAdSize.Standard.HEIGHT_DP)
            A11MrecSize -> dpToPx(250)
        }
    }

    /**
     * Rounds to the nearest pixel, e.g. 50dp at density 2.625 is 131.25, giving 131.
     */
    private fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).roundToInt()
}
