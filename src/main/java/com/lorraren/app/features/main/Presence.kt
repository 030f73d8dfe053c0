package com.lorraren.app.features.main

import com.lorraren.app.core.config.AppConfig
import com.lorraren.app.core.network.ApiClient
import com.lorraren.app.core.network.ApiEndpoints
import com.lorraren.app.core.session.UserSession

/** Tells the support backend that this preparer is online. */
object Presence {
    suspend fun report() {
        // A failed heartbeat changes nothing on screen, so it is dropped.
        runCatching {
            ApiClient.post(ApiEndpoints.SUPPORT_HEARTBEAT,
                mapOf("userId" to UserSession.current.id, "platform" to AppConfig.PLATFORM))
        }
    }
}
