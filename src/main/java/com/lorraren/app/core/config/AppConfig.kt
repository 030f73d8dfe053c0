/*
 * Supplies backend URLs and fixed app constants; each URL getter re-reads its system property on
 * every access and falls back to a built-in address when the property is unset.
 */
package com.lorraren.app.core.config

/** Static app configuration: backend URLs, version and platform identifiers. */
object AppConfig {
    const val APP_NAME = "Lorraren Prepa"

    /**
     * At startup the app compares this against the stored value and clears the local session when
     * they differ.
     */
    val apiBaseUrl: String
        get() = System.getProperty("lorraren.api") ?: "https://test.api.service.example/api"

    val webSocketUrl: String
        get() = System.getProperty("lorraren.ws") ?: "wss://realtime.service.example/ws"

    val appVersion: String
        get() = "1.0.0"

    const val PLATFORM = "order_filler"
    const val TRACKING_PLATFORM = "order_filler_app"

    const val HISTORY_TITLE = "Mes missions pretes"

    const val PUSH_CHANNEL_DESCRIPTION = "Notifications de preparation et support"
}
