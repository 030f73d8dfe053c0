package com.lorraren.app.features.profile

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import coil.dispose
import coil.load
import coil.transform.CircleCropTransformation
import com.lorraren.app.R
import com.lorraren.app.design.Fonts
import com.lorraren.app.design.col
import com.lorraren.app.design.oval
import com.lorraren.app.design.style

/** Round avatar: the profile photo when there is a URL, the initials on a brand circle otherwise or meanwhile. */
class AvatarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private val initials = TextView(context).apply { gravity = Gravity.CENTER }
    private val photo = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }

    init {
        background = context.oval(col(R.color.brand))
        addView(initials, LayoutParams(-1, -1))
        addView(photo, LayoutParams(-1, -1))
    }

    /** [sizeDp] scales the initials; a failed photo load leaves the initials showing. */
    fun set(url: String?, initials: String, sizeDp: Int) {
        this.initials.text = initials
        this.initials.style(sizeDp * 0.38f, Fonts.semibold(context), Color.WHITE)
        photo.dispose()
        photo.setImageDrawable(null)
        if (!url.isNullOrEmpty()) photo.load(url) { transformations(CircleCropTransformation()) }
    }
}
