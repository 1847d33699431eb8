/*
 * Hosts one ad view inside an inflated layout, keeping the container hidden until showContainer is
 * called. setAd swaps in a new view and remembers its adapter. Subclasses supply the size through
 * getAdSize and per-ad setup through configureAd, and showContainer runs that setup again for the
 * remembered adapter. cleanContainer detaches the whole container from its parent.
 */
package com.elvelin.inventory.navidad.ads.util.adcontainer

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewManager
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.R
import com.elvelin.inventory.navidad.ads.mrec.ui.AdContainer
import com.elvelin.inventory.navidad.core.adapters.AdAdapter

abstract class BaseAdContainer<T : AdAdapter> : RelativeLayout, AdContainer<T> {
    var appServices: AppServices? = null

    private lateinit var internalAdView: RelativeLayout
    private var currentlyShowingAd: T? = null

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context)
    }

    private fun init(context: Context) {
        inflate(context, R.layout.a11_ad_container, this)
        visibility = GONE
        gravity = Gravity.CENTER
        internalAdView = findViewById<RelativeLayout>(R.id.a11_ad)
        // This runs inside the constructor, so getAdSize is called before any subclass property
        // initializers have run.
        adjustViewSize(internalAdView, getAdSize())
    }

    override fun setAd(adAdapter: T, ad: View) {
        // The previous ad is cleaned up only when it is a different adapter.
        if (currentlyShowingAd == adAdapter) {
            currentlyShowingAd = null
        }
        currentlyShowingAd?.cleanup()
        internalAdView.removeAllViews()
        internalAdView.addView(ad)
        // configureAd runs after the new view is added, so the subclass sees it inside
        // internalAdView.
        configureAd(adAdapter, internalAdView)
        currentlyShowingAd = adAdapter
    }

    protected abstract fun configureAd(adAdapter: T, internalAdView: RelativeLayout)

    private fun adjustViewSize(view: View, size: Pair<Int, Int>) {
        val realSize = getRealSize(size)
        // The a11_ad view must sit in a ConstraintLayout within the inflated layout, or this cast
        // throws.
        val adjustedLayoutParams = view.layoutParams as ConstraintLayout.LayoutParams
        adjustedLayoutParams.width = realSize.first
        adjustedLayoutParams.height = realSize.second
        view.layoutParams = adjustedLayoutParams
    }

    protected fun getActivity(): Activity {
        // This throws if the view was created with a context that is not an Activity.
        return context as Activity
    }

    override fun hideContainer() {
        this.visibility = GONE
    }

    override fun showContainer() {
        this.visibility = VISIBLE
        // Before the first setAd there is no adapter, so this does nothing.
        currentlyShowingAd?.let { configureAd(it, internalAdView) }
        invalidate()
    }

    protected abstract fun getAdSize(): Pair<Int, Int>

    private fun getRealSize(size: Pair<Int, Int>): Pair<Int, Int> {
        return getSizeInDp(size.first) to getSizeInDp(size.second)
    }

    private fun getSizeInDp(size: Int): Int {
        // WRAP_CONTENT and MATCH_PARENT pass through unchanged. Other values are converted from dp
        // to pixels and truncated, so 50 at a density of 1.75 becomes 87.
        return if (size == ConstraintLayout.LayoutParams.WRAP_CONTENT || size == ConstraintLayout.LayoutParams.MATCH_PARENT) {
            size
        } else {
            (size * (resources.displayMetrics.density)).toInt()
        }
    }

    override fun cleanContainer() {
        removeViewFromParent(this)
    }

    protected fun removeViewFromParent(view: View) {
        val parent = view.parent
        // If the view has no parent, or the parent is not a ViewManager, nothing is removed.
        if (parent is ViewManager) {
            parent.removeView(view)
        }
    }
}
