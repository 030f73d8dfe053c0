package com.lorraren.app.base

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import com.google.android.material.button.MaterialButton
import com.lorraren.app.R
import com.lorraren.app.databinding.FragmentPageBinding
import com.lorraren.app.design.Fonts
import com.lorraren.app.design.col
import com.lorraren.app.design.dpi
import com.lorraren.app.features.main.MainFragment

/**
 * A scrolling page under a [com.lorraren.app.design.TopBar]: subclasses fill [content] in
 * [buildPage]. Root pages have no back button and keep room for the floating tab bar.
 */
abstract class PageFragment : BaseFragment<FragmentPageBinding>(FragmentPageBinding::inflate) {

    open val title: String get() = ""
    open val isRoot = false
    /** Grey canvas background behind cards; false gives the plain background. */
    open val canvas = true

    val content: LinearLayout get() = b.content

    abstract fun buildPage(savedInstanceState: Bundle?)

    final override fun onBind(savedInstanceState: Bundle?) {
        val ctx = requireContext()
        b.root.setBackgroundColor(ctx.col(if (canvas) R.color.canvas else R.color.background))
        b.topBar.title = title
        if (isRoot) b.topBar.asRoot()
        else b.topBar.showBack { requireActivity().onBackPressedDispatcher.onBackPressed() }
        // Root pages sit above the floating tab bar.
        if (isRoot) content.updatePadding(bottom = content.paddingBottom + ctx.dpi(MainFragment.TAB_BAR_SPACE_DP))
        content.padTopInset()
        b.scroll.padBottomInset()
        b.refresh.isEnabled = false
        b.bottom.isVisible = false
        b.bottom.padBottomInset()
        buildPage(savedInstanceState)
    }

    /** Adds [view] at full width below the previous one, [top] dp apart. */
    fun add(view: View, top: Int = 0) {
        content.addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = requireContext().dpi(top) })
    }

    /** Pull-to-refresh running [block]. */
    fun enableRefresh(block: suspend () -> Unit) {
        b.refresh.isEnabled = true
        b.refresh.setColorSchemeColors(requireContext().col(R.color.brand))
        b.refresh.setOnRefreshListener {
            launch {
                try { block() } finally { if (hasView) b.refresh.isRefreshing = false }
            }
        }
    }

    /** Shows (or replaces) the full-width button pinned at the bottom of the page. */
    fun bottomButton(text: String, onClick: (MaterialButton) -> Unit): MaterialButton {
        val ctx = requireContext()
        val button = MaterialButton(ctx).apply {
            this.text = text
            typeface = Fonts.semibold(ctx)
            textSize = 17f
            isAllCaps = false
            setTextColor(ctx.col(R.color.on_brand))
            backgroundTintList = ColorStateList.valueOf(ctx.col(R.color.brand))
            cornerRadius = ctx.dpi(28)
            insetTop = 0; insetBottom = 0
            setOnClickListener { onClick(this) }
        }
        if (content.getTag(R.id.bottom) == null) {
            // Keeps the last card clear of the button (once per view).
            content.setTag(R.id.bottom, true)
            content.updatePadding(bottom = content.paddingBottom + ctx.dpi(88))
        }
        b.bottom.isVisible = true
        b.bottom.removeAllViews()
        b.bottom.addView(button, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ctx.dpi(56),
            Gravity.BOTTOM))
        return button
    }
}
