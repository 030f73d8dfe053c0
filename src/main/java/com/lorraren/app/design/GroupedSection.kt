/*
 * Builds a vertical card of rows without being a View itself: callers add root to their layout and
 * pass rows to addRow, or call item, which builds a standard row and then hands it to addRow.
 * Separators are inserted as rows arrive, so root's children alternate row, separator, row.
 */
package com.lorraren.app.design

import android.content.Context
import android.content.res.ColorStateList
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.lorraren.app.R

/** A card of rows separated by hairlines, in the style of a grouped settings list; add [root] to a page. */
class GroupedSection(private val context: Context) {

    val root = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        background = context.panel(22)
        // Clips rows and their ripples to the outline of the panel background.
        clipToOutline = true
    }

    /** Adds [view] as a row; a tap runs [onClick] when given. */
    fun addRow(view: View, onClick: (() -> Unit)? = null): View {
        // Skipped for the first row, so hairlines only sit between rows; each is 1 px tall and
        // inset at the start by dpi(16).
        if (root.childCount > 0) root.addView(View(context).apply { setBackgroundColor(context.col(R.color.separator)) },
            LinearLayout.LayoutParams(-1, 1).apply { marginStart = context.dpi(16) })
        if (onClick != null) {
            val ripple = TypedValue()
            // Resolves the theme's selectableItemBackground to a resource ID and sets it on the
            // row, replacing any background the row already had.
            context.theme.resolveAttribute(android.R.attr.selectableItemBackground, ripple, true)
            view.setBackgroundResource(ripple.resourceId)
            view.setOnClickListener { onClick() }
        }
        root.addView(view, LinearLayout.LayoutParams(-1, -2))
        return view
    }

    /** Standard row: coloured icon, title, optional value and count badge, chevron. */
    fun item(icon: Int, color: Int, title: String, value: String? = null, badge: Int = 0,
             onClick: () -> Unit): View {
        val c = context
        val row = c.hstack().apply { setPadding(c.dpi(16), c.dpi(12), c.dpi(14), c.dpi(12)) }
        row.addView(c.iconBadge(icon, color, 30, filled = true))
        row.addView(c.text(title, 17f, Fonts.medium(c), tracking = -0.2f).apply { maxLines = 1 },
            lp(0, -2, 1f, start = c.dpi(12)))
        if (value != null) row.addView(c.text(value, 15f, Fonts.regular(c), c.col(R.color.secondary_label)),
            lp(-2, -2, start = c.dpi(8)))
        // A badge of zero or below adds nothing.
        if (badge > 0) row.addView(c.countBadge(badge), lp(-2, c.dpi(20), start = c.dpi(8)))
        row.addView(ImageView(c).apply {
            setImageResource(R.drawable.ic_chevron_right)
            imageTintList = ColorStateList.valueOf(c.col(R.color.tertiary_label))
        }, lp(c.dpi(16), c.dpi(16), start = c.dpi(6)))
        return addRow(row, onClick)
    }
}
