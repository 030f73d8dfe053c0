/*
 * Phone entry row: a static "+237" label, a thin vertical divider, then an EditText that takes the
 * remaining width. The prefix is a separate TextView, so neither digits nor text includes it.
 */
package com.lorraren.app.design

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.widget.doAfterTextChanged
import com.lorraren.app.R

/** Cameroon phone input: a fixed "+237" prefix and up to 9 digits. */
class PhoneFieldView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    val edit: EditText = AppCompatEditText(context).apply {
        background = null
        inputType = InputType.TYPE_CLASS_PHONE
        // Caps the raw text at 9 characters, counting any spaces or symbols the phone keyboard
        // lets through, not only digits.
        filters = arrayOf(InputFilter.LengthFilter(9))
        hint = "6XX XX XX XX"
        setHintTextColor(col(R.color.tertiary_label))
        style(16f, Fonts.regular(context))
    }

    /** Only the digits typed. */
    val digits: String get() = edit.text.toString().filter { it.isDigit() }
    val text: String get() = edit.text.toString()

    init {
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dpi(52)
        setPadding(dpi(14), 0, dpi(14), 0)
        background = context.rounded(col(R.color.fill), 14)
        addView(context.text("+237", 16f, Fonts.semibold(context)))
        addView(View(context).apply { setBackgroundColor(col(R.color.separator)) },
            LayoutParams(dpi(1), dpi(22)).apply { marginStart = dpi(12); marginEnd = dpi(12) })
        addView(edit, LayoutParams(0, -2, 1f))
    }

    fun onChange(block: () -> Unit) {
        // Each call adds another watcher instead of replacing the previous one, so the blocks
        // accumulate.
        edit.doAfterTextChanged { block() }
    }
}
