/*
 * Placeholder view that fills its whole bounds with one rounded rectangle in the fill colour.
 */
package com.lorraren.app.design

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.lorraren.app.R

/** Grey rounded placeholder shown while content loads; [radius] in px. */
class SkeletonView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = col(R.color.fill) }

    /**
     * The setter invalidates so a new radius is drawn right away.
     */
    var radius: Float = dp(8)
        set(value) { field = value; invalidate() }

    override fun onDraw(canvas: Canvas) {
        canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), radius, radius, paint)
    }
}
