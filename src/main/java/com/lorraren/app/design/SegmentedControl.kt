/*
 * Horizontal strip of TextView segments rebuilt by setOptions; select restyles every segment so
 * the one at the chosen index looks active, and a tap goes through select with notification on.
 */
package com.lorraren.app.design

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.lorraren.app.R

/** Row of equal segments, one selected; a tap selects and calls [onSelect]. */
class SegmentedControl @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    var onSelect: ((Int) -> Unit)? = null
    /**
     * Readable from outside but written only by select.
     */
    var selected = 0
        private set

    init {
        orientation = HORIZONTAL
        background = context.rounded(col(R.color.fill), 12)
        setPadding(dpi(3), dpi(3), dpi(3), dpi(3))
    }

    fun setOptions(options: List<String>, selected: Int = 0) {
        removeAllViews()
        // A zero width with weight 1 gives each segment an equal share of the row.
        options.forEachIndexed { i, title ->
            addView(TextView(context).apply {
                text = title
                gravity = Gravity.CENTER
                maxLines = 1
                // The semibold label can be wider than its segment: shrink it to fit (14 sp where it fits).
                setAutoSizeTextTypeUniformWithConfiguration(10, 14, 1, TypedValue.COMPLEX_UNIT_SP)
                setOnClickListener { Haptics.selection(it); select(i) }
            }, LayoutParams(0, dpi(34), 1f))
        }
        // notify is false so that building the options does not fire onSelect.
        select(selected, notify = false)
    }

    /**
     * No bounds check: an index outside the children is still stored but highlights nothing. A tap
     * on the current segment notifies again.
     */
    fun select(index: Int, notify: Boolean = true) {
        selected = index
        for (i in 0 until childCount) (getChildAt(i) as TextView).apply {
            val on = i == index
            background = if (on) context.rounded(col(R.color.card), 10) else null
            style(14f, if (on) Fonts.semibold(context) else Fonts.medium(context),
                col(if (on) R.color.label else R.color.secondary_label))
        }
        if (notify) onSelect?.invoke(index)
    }
}
