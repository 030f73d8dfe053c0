/*
 * Custom view that draws one horizontal dashed line through its vertical centre across the whole
 * measured width; onMeasure fixes its height and the paint supplies colour, stroke and dash
 * pattern.
 */
package com.lorraren.app.design

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.lorraren.app.R

/** Dashed hairline across the full width. */
class DashedDividerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = col(R.color.separator)
        style = Paint.Style.STROKE
        strokeWidth = dp(1)
        pathEffect = DashPathEffect(floatArrayOf(dp(5), dp(4)), 0f)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Ignores the measure mode, so even with wrap_content the width is the full offered size;
        // the height is always dpi(2).
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), dpi(2))
    }

    override fun onDraw(canvas: Canvas) {
        val y = height / 2f
        canvas.drawLine(0f, y, width.toFloat(), y, paint)
    }
}
