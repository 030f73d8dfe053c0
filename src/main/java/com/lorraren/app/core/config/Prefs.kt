package com.lorraren.app.core.config

import android.content.Context
import android.content.SharedPreferences

/** The app's SharedPreferences; [init] runs first in LorrarenApplication.onCreate. */
object Prefs {
    lateinit var prefs: SharedPreferences
        private set

    /** Application context, also used by SecureStore for its own file. */
    internal lateinit var context: Context
        private set

    fun init(context: Context) {
        this.context = context.applicationContext
        prefs = this.context.getSharedPreferences("lorraren_prefs", Context.MODE_PRIVATE)
    }
}
