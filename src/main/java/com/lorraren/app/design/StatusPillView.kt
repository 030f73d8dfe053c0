/*
 * Single-line text view restyled by set: text, text colour, a capsule background of
 * color.withAlpha(0.12f) and an optional tinted leading icon; returns itself for chaining.
 */
package com.lorraren.app.design

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView

/** Small tinted capsule with a status text and an optional leading icon. */
class StatusPillView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    init {
        gravity = Gravity.CENTER_VERTICAL
        maxLines = 1
        setPadding(dpi(9), dpi(4), dpi(9), dpi(4))
    }

    fun set(text: String, color: Int, icon: Int? = null): StatusPillView {
        this.text = text
        style(12f, Fonts.semibold(context), color)
        background = context.capsule(color.withAlpha(0.12f))
        // Bounds are set by hand because setCompoundDrawablesRelative draws a drawable at the
        // bounds it already has; a null icon clears any earlier one.
        val d = icon?.let { context.icon(it).apply { setTint(color); setBounds(0, 0, dpi(12), dpi(12)) } }
        setCompoundDrawablesRelative(d, null, null, null)
        compoundDrawablePadding = dpi(4)
        return this
    }
}
