/*
 * Segmented progress bar: set stores the counts and colours and asks for layout and redraw,
 * onMeasure takes the height from heightDp, and onDraw splits the width into equal pill-shaped
 * segments.
 */
package com.lorraren.app.design

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/** Row of [total] segments of which the first [filled] are coloured. */
class StepProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var total = 1
    private var filled = 0
    private var color = 0
    private var track = 0
    private var heightDp = 4

    /** [track] defaults to a pale [color]; [height] in dp. */
    fun set(total: Int, filled: Int, color: Int, track: Int? = null, height: Int = 4) {
        // At least 1 so onDraw never divides by zero; filled is not clamped, so a negative value
        // colours none and a value above total colours all.
        this.total = total.coerceAtLeast(1)
        this.filled = filled
        this.color = color
        this.track = track ?: color.withAlpha(0.18f)
        heightDp = height
        requestLayout(); invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), dpi(heightDp))
    }

    override fun onDraw(canvas: Canvas) {
        val gap = dp(3)
        // Example: width 300, gap 6 and total 4 give w = (300 - 18) / 4 = 70.5, so segments start
        // at 0, 76.5, 153 and 229.5 and the last ends at 300.
        val w = (width - gap * (total - 1)) / total
        // Half the height as corner radius rounds each segment's ends fully.
        val r = height / 2f
        for (i in 0 until total) {
            paint.color = if (i < filled) color else track
            val x = i * (w + gap)
            canvas.drawRoundRect(x, 0f, x + w, height.toFloat(), r, r, paint)
        }
    }
}
