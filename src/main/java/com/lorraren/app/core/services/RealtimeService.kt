package com.lorraren.app.core.services

import android.os.Handler
import android.os.Looper
import com.lorraren.app.core.config.AppConfig
import com.lorraren.app.core.network.ApiClient
import com.lorraren.app.core.network.Json
import com.lorraren.app.core.storage.SecureStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Realtime events over one WebSocket: frames {"type":..,"data":{..}} go to the handlers
 * registered with [on], on the main thread. Rooms are remembered and re-sent on each connect.
 */
object RealtimeService {
    /** Support presence, also set by `presence.admin_status` events. */
    val adminOnline = MutableStateFlow(false)

    private val main = Handler(Looper.getMainLooper())
    private val rooms = ConcurrentHashMap.newKeySet<String>()
    private val handlers = ConcurrentHashMap<String, MutableMap<UUID, (Json) -> Unit>>()
    @Volatile
    private var socket: WebSocket? = null

    /** Opens the socket with the bearer token; does nothing when connected or signed out. */
    fun connect() {
        if (socket != null) return
        val token = SecureStore.get(SecureStore.Key.AUTH_TOKEN)?.takeIf { it.isNotEmpty() } ?: return
        val request = Request.Builder().url(AppConfig.webSocketUrl)
            .header("Authorization", "Bearer $token").build()
        // Frames sent before the socket opens are queued by OkHttp and go out once it is open.
        socket = ApiClient.http.newWebSocket(request, Listener).also { ws -> rooms.forEach { ws.send(frame(it)) } }
    }

    fun disconnect() {
        socket?.close(1000, null)
        socket = null
    }

    fun subscribe(room: String) {
        rooms += room
        socket?.send(frame(room))
    }

    /** Registers [handler] for events of [type]; the returned id is what [off] takes. */
    fun on(type: String, handler: (Json) -> Unit): UUID {
        val id = UUID.randomUUID()
        handlers.getOrPut(type) { ConcurrentHashMap() }[id] = handler
        return id
    }

    fun off(type: String, id: UUID) {
        handlers[type]?.remove(id)
    }

    private fun frame(room: String) = Json.wrap(mapOf("action" to "subscribe", "room" to room)).toString()

    private object Listener : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val event = Json.parse(text)
            val type = event["type"].string ?: return
            val data = event["data"]
            main.post {
                if (type == "presence.admin_status") adminOnline.value = data["online"].bool
                handlers[type]?.values?.toList()?.forEach { it(data) }
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = dropped(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = dropped(webSocket)

        private fun dropped(webSocket: WebSocket) {
            if (socket === webSocket) socket = null
        }
    }
}
