package com.lorraren.app.core.storage

import android.content.Context
import com.lorraren.app.core.config.Prefs

/** Session tokens, kept in a private SharedPreferences file apart from the app's settings. */
object SecureStore {
    enum class Key { AUTH_TOKEN, REFRESH_TOKEN }

    private val store get() = Prefs.context.getSharedPreferences("lorraren_secure", Context.MODE_PRIVATE)

    fun get(key: Key): String? = store.getString(key.name, null)

    fun set(value: String, key: Key) {
        store.edit().putString(key.name, value).apply()
    }

    fun clear() {
        store.edit().clear().apply()
    }
}
