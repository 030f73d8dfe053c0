/*
 * Builds the splash screen in code, with no layout file. A brand-coloured FrameLayout centres a
 * vertical column that holds the logo on a white circle and the app name in white.
 */
package com.lorraren.app.features.auth

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.lorraren.app.R
import com.lorraren.app.core.config.AppConfig
import com.lorraren.app.design.Fonts
import com.lorraren.app.design.col
import com.lorraren.app.design.dpi
import com.lorraren.app.design.lp
import com.lorraren.app.design.oval
import com.lorraren.app.design.text

/** Logo and app name on the brand colour while AppRouter restores the session. */
class SplashFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val c = inflater.context
        val column = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            addView(ImageView(c).apply {
                setImageResource(R.drawable.logo_mark)
                // The 20 dp padding on every side leaves the logo 56 dp wide inside the 96 dp
                // circle.
                background = c.oval(Color.WHITE)
                setPadding(c.dpi(20), c.dpi(20), c.dpi(20), c.dpi(20))
            }, LinearLayout.LayoutParams(c.dpi(96), c.dpi(96)))
            addView(c.text(AppConfig.APP_NAME, 26f, Fonts.bold(c), Color.WHITE, tracking = -0.6f),
                lp(-2, -2, top = c.dpi(18)))
        }
        return FrameLayout(c).apply {
            setBackgroundColor(c.col(R.color.brand))
            // Gravity.CENTER on the layout params centres the wrap-content column both
            // horizontally and vertically within the frame.
            addView(column, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
        }
    }
}
