/*
 * Usage events are stamped with the current user id and an ISO-8601 instant, appended to one
 * shared buffer under its lock, and sent by flush. Two paths call flush: the 30 s loop that start
 * launches, and add once the buffer reaches BATCH. Both run on an IO scope whose SupervisorJob
 * keeps one failed coroutine from cancelling the others.
 */
package com.lorraren.app.core.tracking

import com.lorraren.app.core.config.AppConfig
import com.lorraren.app.core.network.ApiClient
import com.lorraren.app.core.network.ApiEndpoints
import com.lorraren.app.core.session.UserSession
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Buffers usage events (API calls, actions, page views) and posts them in batches to
 * TRACKING_LOGS every 30 s (once [start]ed) or once 20 are waiting.
 */
object ActivityTracker {
    private const val BATCH = 20
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val buffer = mutableListOf<Map<String, Any?>>()
    private var ticker: Job? = null

    fun start() {
        // A second call while the loop is running keeps the single existing loop.
        if (ticker?.isActive == true) return
        ticker = scope.launch {
            while (true) {
                delay(30_000)
                flush()
            }
        }
    }

    fun trackApiCall(method: String, path: String, code: Int, startedMs: Long) {
        // The tracking post itself is never tracked.
        if (path.endsWith(ApiEndpoints.TRACKING_LOGS)) return
        add(mapOf("type" to "api_call", "method" to method, "path" to path, "status" to code,
            "durationMs" to System.currentTimeMillis() - startedMs))
    }

    fun trackAction(name: String, detail: String? = null) =
        add(mapOf("type" to "action", "name" to name, "detail" to detail))

    fun trackPageView(page: String) = add(mapOf("type" to "page_view", "name" to page))

    private fun add(event: Map<String, Any?>) {
        val stamped = event + mapOf("userId" to UserSession.current.id, "timestamp" to Instant.now().toString())
        // The append and the size check share the lock, so the threshold is judged on this call's
        // count. Extra flushes launched meanwhile find an empty buffer and return.
        val full = synchronized(buffer) { buffer += stamped; buffer.size >= BATCH }
        if (full) scope.launch { flush() }
    }

    /** Posts the waiting events; a failed post drops them. */
    suspend fun flush() {
        // The copy and the clear happen together under the lock, so an event added during the post
        // goes into the next batch.
        val batch = synchronized(buffer) { buffer.toList().also { buffer.clear() } }
        if (batch.isEmpty()) return
        // Exceptions from the post stop here, so the ticker loop keeps running.
        runCatching {
            ApiClient.post(ApiEndpoints.TRACKING_LOGS, mapOf("platform" to AppConfig.TRACKING_PLATFORM, "logs" to batch))
        }
    }
}
