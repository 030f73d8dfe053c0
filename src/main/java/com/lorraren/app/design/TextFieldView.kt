/*
 * Labelled input: an optional label above a rounded box holding an optional leading icon, the
 * EditText and a show/hide eye for passwords. init builds the views, wires the focus and eye
 * handlers, then reads the XML attributes and passes them to configure, which code can call again
 * later. edit is exposed for direct access, and text reads or replaces its content.
 */
package com.lorraren.app.design

import android.content.Context
import android.content.res.ColorStateList
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.util.AttributeSet
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.view.isVisible
import com.lorraren.app.R

/**
 * Labelled input on a rounded fill. Layout attributes: tf_label, tf_hint (string), tf_icon
 * (drawable), tf_kind (string: text, email, password, phone, number, multiline), tf_secure and
 * tf_last (boolean; last = IME action "done").
 */
class TextFieldView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val label = TextView(context).apply {
        style(13f, Fonts.medium(context), col(R.color.secondary_label))
        isVisible = false
    }
    private val box = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dpi(14), 0, dpi(8), 0)
        minimumHeight = dpi(52)
        // The focus listener later strokes this background, which only works while it is a
        // GradientDrawable.
        background = context.rounded(col(R.color.fill), 14)
    }
    private val iconView = ImageView(context).apply { isVisible = false }
    private val eye = ImageView(context).apply {
        setImageResource(R.drawable.ic_eye)
        imageTintList = ColorStateList.valueOf(col(R.color.tertiary_label))
        setPadding(dpi(8), dpi(8), dpi(8), dpi(8))
        isVisible = false
    }

    val edit: EditText = AppCompatEditText(context).apply {
        background = null
        setPadding(0, dpi(12), 0, dpi(12))
        setHintTextColor(col(R.color.tertiary_label))
        // Single-line by default; configure turns this off only for multi-line input types.
        isSingleLine = true
        style(16f, Fonts.regular(context))
    }

    /** The current input. */
    var text: String
        get() = edit.text.toString()
        set(value) = edit.setText(value)

    init {
        orientation = VERTICAL
        addView(label, LayoutParams(-2, -2).apply { bottomMargin = dpi(6) })
        box.addView(iconView, LayoutParams(dpi(20), dpi(20)).apply { marginEnd = dpi(10) })
        box.addView(edit, LayoutParams(0, -2, 1f))
        box.addView(eye, LayoutParams(dpi(38), dpi(38)))
        addView(box, LayoutParams(-1, -2))
        // Focus draws a dpi(1.5f) brand stroke; losing focus keeps the width but uses colour 0,
        // which is fully transparent. A background of any other type is left alone.
        edit.setOnFocusChangeListener { _, focused ->
            (box.background as? android.graphics.drawable.GradientDrawable)
                ?.setStroke(dpi(1.5f), if (focused) col(R.color.brand) else 0)
        }
        eye.setOnClickListener {
            // A PasswordTransformationMethod means the text is masked right now; the handler
            // switches to the other state and shows the matching icon.
            val hidden = edit.transformationMethod is PasswordTransformationMethod
            edit.transformationMethod = if (hidden) null else PasswordTransformationMethod.getInstance()
            eye.setImageResource(if (hidden) R.drawable.ic_eye_off else R.drawable.ic_eye)
            // Puts the cursor back at the end after the transformation changes.
            edit.setSelection(edit.length())
        }
        context.obtainStyledAttributes(attrs, R.styleable.TextFieldView).apply {
            // A missing or unknown tf_kind falls back to plain text.
            val type = when (getString(R.styleable.TextFieldView_tf_kind)) {
                "email" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                "password" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                "phone" -> InputType.TYPE_CLASS_PHONE
                "number" -> InputType.TYPE_CLASS_NUMBER
                "multiline" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                else -> InputType.TYPE_CLASS_TEXT
            }
            // A tf_icon of 0 means no icon was given and is passed as null.
            configure(getString(R.styleable.TextFieldView_tf_label) ?: "",
                getString(R.styleable.TextFieldView_tf_hint) ?: "",
                getBoolean(R.styleable.TextFieldView_tf_secure, false), type,
                getResourceId(R.styleable.TextFieldView_tf_icon, 0).takeIf { it != 0 })
            // Applied after configure; a later onSubmit forces IME_ACTION_DONE whatever this
            // chose.
            edit.imeOptions = if (getBoolean(R.styleable.TextFieldView_tf_last, false))
                EditorInfo.IME_ACTION_DONE else EditorInfo.IME_ACTION_NEXT
            // The TypedArray has to be recycled once it has been read.
            recycle()
        }
    }

    /**
     * Sets label (hidden when empty), hint, [secure] password entry with a show/hide eye, the
     * [inputType] (a multi-line type gives a taller box) and an optional leading [icon].
     */
    fun configure(label: String, hint: String = "", secure: Boolean = false,
                  inputType: Int = InputType.TYPE_CLASS_TEXT, icon: Int? = null): TextFieldView {
        this.label.text = label
        this.label.isVisible = label.isNotEmpty()
        edit.hint = hint
        // Password mode comes from secure or from the variation bits; e.g. the password kind gives
        // TYPE_CLASS_TEXT or TYPE_TEXT_VARIATION_PASSWORD, whose masked variation equals the
        // password variation.
        val pwd = secure || inputType and InputType.TYPE_MASK_VARIATION == InputType.TYPE_TEXT_VARIATION_PASSWORD
        // In password mode the requested class is replaced by text-password, whatever inputType
        // asked for.
        edit.inputType = if (pwd) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD else inputType
        // Tested on the requested type, so only a multi-line request makes the box grow to at
        // least 4 lines.
        if (inputType and InputType.TYPE_TEXT_FLAG_MULTI_LINE != 0) {
            edit.isSingleLine = false; edit.minLines = 4; edit.gravity = Gravity.TOP or Gravity.START
        }
        eye.isVisible = pwd
        // Masks the text at first; the eye handler then toggles it.
        if (pwd) edit.transformationMethod = PasswordTransformationMethod.getInstance()
        // Setting a password input type resets the typeface.
        edit.typeface = Fonts.regular(context)
        iconView.isVisible = icon != null
        if (icon != null) {
            iconView.setImageResource(icon)
            iconView.imageTintList = ColorStateList.valueOf(col(R.color.secondary_label))
        }
        return this
    }

    /** Runs [block] on the keyboard's action key. */
    fun onSubmit(block: () -> Unit) {
        edit.imeOptions = EditorInfo.IME_ACTION_DONE
        // Runs block for every editor action, whatever its ID, and returns true so the action is
        // consumed; it replaces any earlier editor action listener.
        edit.setOnEditorActionListener { _, _, _ -> block(); true }
    }
}
