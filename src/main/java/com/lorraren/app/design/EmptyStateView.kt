/*
 * Vertical, horizontally centred stack built entirely in code: a round tinted icon, a title, a
 * message and a hidden button, added in that order in init. Content arrives later through set,
 * which can be called again to replace all of it and returns the view for chaining.
 */
package com.lorraren.app.design

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.google.android.material.button.MaterialButton
import com.lorraren.app.R

/**
 * Centred icon, title, message and an optional action button. Layout attributes: es_icon
 * (drawable), es_title, es_message, es_action (string).
 */
class EmptyStateView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val iconView = ImageView(context).apply {
        imageTintList = ColorStateList.valueOf(col(R.color.brand))
        background = context.oval(col(R.color.brand_soft))
        setPadding(dpi(20), dpi(20), dpi(20), dpi(20))
    }
    private val title = TextView(context).apply {
        style(20f, Fonts.bold(context), tracking = -0.4f); gravity = Gravity.CENTER
    }
    private val message = TextView(context).apply {
        style(15f, Fonts.regular(context), col(R.color.secondary_label)); gravity = Gravity.CENTER
    }
    private val action = MaterialButton(context).apply {
        isAllCaps = false
        typeface = Fonts.semibold(context)
        setTextColor(col(R.color.on_brand))
        backgroundTintList = ColorStateList.valueOf(col(R.color.brand))
        cornerRadius = dpi(24)
        // Starts hidden, and only set can reveal it.
        isVisible = false
    }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(dpi(24), dpi(32), dpi(24), dpi(32))
        addView(iconView, LayoutParams(dpi(72), dpi(72)))
        // Title and message span the full width (-1), so their centred gravity centres each line;
        // heights wrap (-2).
        addView(title, LayoutParams(-1, -2).apply { topMargin = dpi(16) })
        addView(message, LayoutParams(-1, -2).apply { topMargin = dpi(6) })
        // The button is as wide as its text and has a fixed dpi(48) height.
        addView(action, LayoutParams(-2, dpi(48)).apply { topMargin = dpi(18) })
    }

    /** Fills the view; the button shows only with both [action] and [onAction]. */
    fun set(icon: Int, title: String, message: String, action: String? = null,
            onAction: (() -> Unit)? = null): EmptyStateView {
        iconView.setImageResource(icon)
        this.title.text = title
        this.message.text = message
        // Both must be non-null: a label without a handler, or a handler without a label, keeps
        // the button hidden.
        this.action.isVisible = action != null && onAction != null
        this.action.text = action
        // Replaces any earlier listener; onAction is read inside the lambda, so when it is null a
        // tap does nothing.
        this.action.setOnClickListener { onAction?.invoke() }
        return this
    }
}
