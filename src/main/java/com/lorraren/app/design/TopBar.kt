/*
 * Overlay bar built as a FrameLayout with three layers: a centred title, a back button at the
 * start and an actions row at the end. An insets listener pads the top by the status bar so the
 * layers sit below it. The background is one ColorDrawable whose alpha, together with the title's,
 * is switched by setCollapsed, which followLargeTitle drives from scroll events.
 */
package com.lorraren.app.design

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.doOnLayout
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.core.widget.NestedScrollView
import com.lorraren.app.R

/**
 * Navigation bar overlaying the top of a screen, below the status bar: back button, centred title
 * and actions at the end. With [followLargeTitle] the title and background appear only once the
 * page's large title has scrolled under the bar.
 */
class TopBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private val back = ImageView(context).apply {
        setImageResource(R.drawable.ic_back)
        imageTintList = ColorStateList.valueOf(col(R.color.brand))
        setPadding(dpi(8), dpi(8), dpi(8), dpi(8))
        isVisible = false
    }
    private val titleView = TextView(context).apply {
        style(17f, Fonts.semibold(context))
        maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        gravity = Gravity.CENTER
    }
    private val actions = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
    /**
     * Kept as a field so setCollapsed can change its alpha without replacing the background.
     */
    private val surface = ColorDrawable(col(R.color.glass))

    var title: String = ""
        set(value) { field = value; titleView.text = value }

    init {
        background = surface
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, dpi(HEIGHT_DP), Gravity.CENTER).apply {
            // Equal dpi(64) margins on both sides keep the title centred on the bar whether or not
            // back and actions are shown.
            marginStart = dpi(64); marginEnd = dpi(64)
        })
        addView(back, LayoutParams(dpi(40), dpi(40), Gravity.START or Gravity.CENTER_VERTICAL).apply {
            marginStart = dpi(8)
        })
        addView(actions, LayoutParams(LayoutParams.WRAP_CONTENT, dpi(HEIGHT_DP), Gravity.END or Gravity.CENTER_VERTICAL).apply {
            marginEnd = dpi(8)
        })
        // Changes only the top padding and returns the insets unconsumed, so other views still
        // receive them.
        ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
            v.updatePadding(top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top)
            insets
        }
    }

    /**
     * toString drops any styling spans.
     */
    fun setTitle(value: CharSequence) { title = value.toString() }

    /** Root screen: no back button. */
    fun asRoot() { back.isVisible = false }

    fun showBack(onClick: () -> Unit) {
        back.isVisible = true
        // Replaces any earlier handler; asRoot hides the button but leaves the handler in place.
        back.setOnClickListener { onClick() }
    }

    /** Hides title and background until [largeTitle] scrolls under the bar. */
    fun followLargeTitle(scroll: NestedScrollView, largeTitle: View) {
        // Collapses once the bottom of largeTitle in the scrolled content reaches the bar's bottom
        // edge. Example: bar height 100 and largeTitle.bottom 180 collapse from scrollY 80 on.
        fun update() = setCollapsed(scroll.scrollY + height >= largeTitle.bottom)
        (scroll as View).setOnScrollChangeListener(View.OnScrollChangeListener { _, _, _, _, _ -> update() })
        // Starts expanded, with title and background hidden, until the first real check.
        setCollapsed(false)
        // Waits for largeTitle's layout, since its bottom is 0 before that.
        largeTitle.doOnLayout { update() }
    }

    private fun setCollapsed(collapsed: Boolean) {
        // Only alpha changes, so the hidden title still takes its space and back and actions stay
        // visible.
        titleView.alpha = if (collapsed) 1f else 0f
        surface.alpha = if (collapsed) 255 else 0
    }

    /** Adds an icon button at the end; it can carry a count badge. */
    fun addIconAction(icon: Int, onClick: () -> Unit): IconButton =
        IconButton(context, icon).also {
            it.setOnClickListener { v -> Haptics.selection(v); onClick() }
            // Actions line up in the order they are added.
            actions.addView(it, LinearLayout.LayoutParams(dpi(44), dpi(44)))
        }

    fun addTextAction(text: String, onClick: () -> Unit): TextView =
        TextView(context).apply {
            this.text = text
            style(16f, Fonts.semibold(context), col(R.color.brand))
            setPadding(dpi(8), dpi(8), dpi(8), dpi(8))
            setOnClickListener { onClick() }
            actions.addView(this)
        }

    /** Round icon button with a count badge in its top corner, hidden at zero. */
    class IconButton(context: Context, icon: Int) : FrameLayout(context) {
        /**
         * Hidden until setBadge receives a positive count.
         */
        private val badge = context.countBadge(0).apply { isVisible = false }

        init {
            addView(ImageView(context).apply {
                setImageResource(icon)
                imageTintList = ColorStateList.valueOf(col(R.color.label))
                background = context.oval(col(R.color.fill))
                setPadding(dpi(9), dpi(9), dpi(9), dpi(9))
            }, LayoutParams(dpi(38), dpi(38), Gravity.CENTER))
            addView(badge, LayoutParams(LayoutParams.WRAP_CONTENT, dpi(18), Gravity.TOP or Gravity.END))
        }

        fun setBadge(count: Int) {
            // Counts above 99 read "99+".
            badge.text = if (count > 99) "99+" else "$count"
            badge.isVisible = count > 0
        }
    }

    companion object {
        /** Height of the bar below the status bar. */
        const val HEIGHT_DP = 52
    }
}
