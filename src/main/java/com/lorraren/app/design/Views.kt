package com.lorraren.app.design

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.google.android.material.button.MaterialButton
import com.lorraren.app.R
import kotlin.math.roundToInt

// ─── Unités et couleurs ────────────────────────────────────────────────────

fun Context.col(id: Int): Int = ContextCompat.getColor(this, id)
fun View.col(id: Int): Int = context.col(id)

/** [value] dp in pixels. */
fun Context.dp(value: Number): Float = value.toFloat() * resources.displayMetrics.density
fun View.dp(value: Number): Float = context.dp(value)
fun Context.dpi(value: Number): Int = dp(value).roundToInt()
fun View.dpi(value: Number): Int = context.dpi(value)

/** This colour with its alpha set to [alpha] (0..1). */
fun Int.withAlpha(alpha: Float): Int = ColorUtils.setAlphaComponent(this, (alpha * 255).roundToInt())

/** A mutable copy of a drawable resource, ready to tint. */
fun Context.icon(id: Int): Drawable = AppCompatResources.getDrawable(this, id)!!.mutate()

// ─── Fonds ─────────────────────────────────────────────────────────────────

fun Context.rounded(color: Int, radiusDp: Int): GradientDrawable = GradientDrawable().apply {
    setColor(color); cornerRadius = dp(radiusDp)
}

fun Context.capsule(color: Int): GradientDrawable = rounded(color, 999)

/** A filled circle, with an optional ring of [stroke] colour [strokeDp] wide. */
fun Context.oval(color: Int, stroke: Int? = null, strokeDp: Float = 1f): GradientDrawable = GradientDrawable().apply {
    shape = GradientDrawable.OVAL
    setColor(color)
    if (stroke != null) setStroke(dpi(strokeDp), stroke)
}

/** Flat card surface. */
fun Context.panel(radiusDp: Int = 24, color: Int = col(R.color.card)): GradientDrawable = rounded(color, radiusDp)

/** Brand gradient surface for highlighted cards. */
fun Context.heroSurface(radiusDp: Int = 28): GradientDrawable = GradientDrawable(
    GradientDrawable.Orientation.TL_BR, intArrayOf(col(R.color.gradient_start), col(R.color.gradient_end)),
).apply { cornerRadius = dp(radiusDp) }

// ─── Texte ─────────────────────────────────────────────────────────────────

/** Size in sp, font, colour, and tracking in points (converted to em). */
fun TextView.style(sizeSp: Float, font: Typeface, color: Int = context.col(R.color.label), tracking: Float = 0f) {
    setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
    typeface = font
    setTextColor(color)
    letterSpacing = tracking / sizeSp
}

/** Small upper-case section label. */
fun TextView.eyebrow(text: String, color: Int = context.col(R.color.secondary_label)) {
    this.text = text
    isAllCaps = true
    style(12f, Fonts.semibold(context), color, 0.6f)
}

/** Tinted capsule label, with an optional leading icon. */
fun Context.tag(text: String, color: Int, icon: Int? = null): TextView = TextView(this).apply {
    this.text = text
    style(12f, Fonts.semibold(context), color)
    maxLines = 1
    gravity = Gravity.CENTER_VERTICAL
    background = capsule(color.withAlpha(0.12f))
    setPadding(dpi(8), dpi(3), dpi(8), dpi(3))
    if (icon != null) {
        val d = icon(icon).apply { setTint(color); setBounds(0, 0, dpi(12), dpi(12)) }
        setCompoundDrawablesRelative(d, null, null, null)
        compoundDrawablePadding = dpi(4)
    }
}

/** Red capsule with a count ("99+" above 99). */
fun Context.countBadge(count: Int): TextView = TextView(this).apply {
    text = if (count > 99) "99+" else "$count"
    style(11f, Fonts.bold(context), Color.WHITE)
    gravity = Gravity.CENTER
    minWidth = dpi(18); minHeight = dpi(18)
    setPadding(dpi(5), 0, dpi(5), 0)
    background = capsule(col(R.color.danger))
}

// ─── Éléments ──────────────────────────────────────────────────────────────

/** Icon on a rounded square of [size] dp: tinted on a pale fill, or white on the full colour when [filled]. */
fun Context.iconBadge(icon: Int, color: Int, size: Int = 40, filled: Boolean = false): ImageView = ImageView(this).apply {
    setImageResource(icon)
    imageTintList = ColorStateList.valueOf(if (filled) Color.WHITE else color)
    background = rounded(if (filled) color else color.withAlpha(0.12f), (size * 0.32f).roundToInt())
    val p = (size * 0.24f).roundToInt()
    setPadding(dpi(p), dpi(p), dpi(p), dpi(p))
    layoutParams = LinearLayout.LayoutParams(dpi(size), dpi(size))
}

/** Icon, label and value on one row, with a hairline below unless [divider] is false. */
fun Context.propertyRow(icon: Int, label: String, value: String, divider: Boolean = true): View {
    val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    val row = hstack().apply { setPadding(dpi(16), dpi(12), dpi(16), dpi(12)) }
    row.addView(iconBadge(icon, col(R.color.brand), 32))
    row.addView(text(label, 15f, Fonts.medium(this), col(R.color.secondary_label)), lp(0, -2, 1f, start = dpi(12)))
    row.addView(text(value, 15f, Fonts.semibold(this)).apply { gravity = Gravity.END; maxLines = 2 },
        lp(-2, -2, start = dpi(12)))
    box.addView(row)
    if (divider) box.addView(View(this).apply { setBackgroundColor(col(R.color.separator)) },
        LinearLayout.LayoutParams(-1, 1).apply { marginStart = dpi(60) })
    return box
}

// ─── Comportements ─────────────────────────────────────────────────────────

/** Shrinks to [scale] while pressed; clicks still go to the click listener. */
@SuppressLint("ClickableViewAccessibility")
fun View.pressable(scale: Float = 0.97f) {
    setOnTouchListener { v, e ->
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> v.animate().scaleX(scale).scaleY(scale).setDuration(90).start()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.animate().scaleX(1f).scaleY(1f).setDuration(140).start()
        }
        false
    }
}

fun View.visible(show: Boolean) {
    visibility = if (show) View.VISIBLE else View.GONE
}

fun hideKeyboard(view: View) {
    val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(view.windowToken, 0)
    view.findFocus()?.clearFocus()
}

/** Disables the button and shows "..." while [loading]; restores its text afterwards. */
fun MaterialButton.setLoading(loading: Boolean) {
    if (loading) {
        if (getTag(R.id.tag_button_text) == null) setTag(R.id.tag_button_text, text)
        text = "..."
        isEnabled = false
    } else {
        (getTag(R.id.tag_button_text) as? CharSequence)?.let { text = it }
        setTag(R.id.tag_button_text, null)
        isEnabled = true
    }
}
