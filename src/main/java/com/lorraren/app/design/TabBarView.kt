/*
 * Horizontal bar of equal cells, one per Item, each with an icon, a label and an overlaid count
 * badge. setItems rebuilds the cells in step with items; a tap only reports its index through
 * onSelect, and the listener has to call select for the highlight to move. select and setBadge
 * address cells by index.
 */
package com.lorraren.app.design

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.lorraren.app.R

/**
 * Floating tab bar. A tap reports the index to the listener (also for the current tab);
 * [select] only changes the highlighted item.
 */
class TabBarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    data class Item(val title: String, val icon: Int, val selectedIcon: Int)

    private var items = emptyList<Item>()
    /**
     * Same order and size as items; each Triple holds the icon, label and badge of one cell.
     */
    private val cells = mutableListOf<Triple<ImageView, TextView, TextView>>()
    private var onSelect: ((Int) -> Unit)? = null
    private var selected = 0

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        background = context.capsule(col(R.color.glass)).apply { setStroke(1, col(R.color.glass_stroke)) }
        elevation = dp(8)
        setPadding(dpi(6), dpi(6), dpi(6), dpi(6))
    }

    fun setItems(list: List<Item>) {
        items = list
        removeAllViews(); cells.clear()
        list.forEachIndexed { i, item ->
            val icon = ImageView(context)
            val label = TextView(context).apply { text = item.title; gravity = Gravity.CENTER; maxLines = 1 }
            val badge = context.countBadge(0).apply { isVisible = false }
            val cell = FrameLayout(context).apply {
                addView(LinearLayout(context).apply {
                    orientation = VERTICAL; gravity = Gravity.CENTER
                    addView(icon, LayoutParams(dpi(24), dpi(24)))
                    addView(label, LayoutParams(-2, -2).apply { topMargin = dpi(2) })
                }, FrameLayout.LayoutParams(-1, -1))
                // The badge sits at the top centre, shifted right by leftMargin dpi(22).
                addView(badge, FrameLayout.LayoutParams(-2, dpi(18), Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
                    leftMargin = dpi(22)
                })
                // onSelect is read at tap time, so setOnSelect may be called before or after
                // setItems.
                setOnClickListener { Haptics.selection(it); onSelect?.invoke(i) }
            }
            cells += Triple(icon, label, badge)
            addView(cell, LayoutParams(0, dpi(52), 1f))
        }
        // Keeps the previous selection while it is in range, otherwise takes the last item; e.g.
        // selected 4 with three items selects 2. An empty list selects 0 and styles nothing.
        select(selected.coerceAtMost(list.lastIndex.coerceAtLeast(0)))
    }

    fun setOnSelect(listener: (Int) -> Unit) { onSelect = listener }

    /** Count badge on item [index], hidden at zero. */
    fun setBadge(index: Int, count: Int) {
        // An index with no cell is ignored.
        val badge = cells.getOrNull(index)?.third ?: return
        // Counts above 99 read "99+"; zero or negative hides the badge.
        badge.text = if (count > 99) "99+" else "$count"
        badge.isVisible = count > 0
    }

    fun select(index: Int) {
        selected = index
        cells.forEachIndexed { i, (icon, label, _) ->
            val on = i == index
            val tint = col(if (on) R.color.brand else R.color.secondary_label)
            // items[i] exists for each cell because both lists come from the same setItems call.
            icon.setImageResource(if (on) items[i].selectedIcon else items[i].icon)
            icon.imageTintList = ColorStateList.valueOf(tint)
            label.style(10f, if (on) Fonts.semibold(context) else Fonts.medium(context), tint)
        }
    }
}
