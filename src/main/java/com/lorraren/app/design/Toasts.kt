package com.lorraren.app.design

import android.app.Activity
import android.widget.Toast

/** Short messages shown over the current screen; nothing happens without an activity. */
object Toasts {
    fun show(activity: Activity?, text: String) = post(activity, text, Toast.LENGTH_SHORT)
    fun success(activity: Activity?, text: String) = post(activity, text, Toast.LENGTH_SHORT)
    fun error(activity: Activity?, text: String) = post(activity, text, Toast.LENGTH_LONG)

    private fun post(activity: Activity?, text: String, length: Int) {
        activity?.runOnUiThread { Toast.makeText(activity, text, length).show() }
    }
}
