package com.lorraren.app.core.network

import com.lorraren.app.core.config.AppConfig
import com.lorraren.app.core.storage.SecureStore
import com.lorraren.app.core.tracking.ActivityTracker
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Thin OkHttp wrapper: injects the bearer token, and on a 401 exchanges the
 * refresh token for a fresh bearer (mutex-gated so a burst of 401s triggers
 * exactly one refresh) and replays the request before declaring the session expired.
 */
object ApiClient {

    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    private val json = "application/json".toMediaType()
    private val refreshLock = Mutex()
    // Single-flight: under a 401 storm only ONE exchange hits the refresh endpoint;
    // concurrent 401s await its result instead of each firing their own.
    private var refreshInFlight: CompletableDeferred<Boolean>? = null
    @Volatile
    private var sessionExpiredFired = false

    /** Called (on the main thread) once when a 401 can't be recovered. */
    var onSessionExpired: (() -> Unit)? = null

    /** Re-arm the session-expired latch so a later unrecoverable 401 can fire again. */
    fun resetSessionExpiredGuard() {
        sessionExpiredFired = false
    }

    suspend fun get(path: String, query: Map<String, Any?>? = null): Json =
        send("GET", path, query, null)

    suspend fun post(path: String, body: Any? = null): Json =
        send("POST", path, null, body)

    suspend fun patch(path: String, body: Any? = null): Json =
        send("PATCH", path, null, body)

    suspend fun put(path: String, body: Any? = null): Json =
        send("PUT", path, null, body)

    suspend fun delete(path: String): Json =
        send("DELETE", path, null, null)

    /** Raw multipart upload to `/uploads`. Field name is `file`. */
    suspend fun upload(data: ByteArray, fileName: String, mimeType: String, bucket: String): Json {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", fileName, data.toRequestBody(mimeType.toMediaType()))
            .build()
        val req = request("POST", ApiEndpoints.UPLOADS, mapOf("bucketName" to bucket), body)
        return perform(req, allowRefresh = false)
    }

    private suspend fun send(
        method: String,
        path: String,
        query: Map<String, Any?>?,
        body: Any?,
    ): Json {
        val requestBody = if (body != null) {
            Json.wrap(body).toString().toRequestBody(json)
        } else if (method == "POST" || method == "PATCH" || method == "PUT") {
            "".toRequestBody(json)
        } else null

        val isAuthEndpoint = path in setOf(ApiEndpoints.LOGIN, ApiEndpoints.REGISTER, ApiEndpoints.SESSION_REFRESH)
        val req = request(method, path, query, requestBody)
        return perform(req, allowRefresh = !isAuthEndpoint)
    }

    private fun request(method: String, path: String, query: Map<String, Any?>?, body: RequestBody?): Request {
        // Split any query already embedded in `path`, append caller-provided query
        // params via the builder so all are properly encoded (no literal "&"/"=" in a raw URL).
        val split = path.split("?", limit = 2)
        val url = (AppConfig.apiBaseUrl + split[0] +
            (if (split.size > 1) "?" + split[1] else "")).toHttpUrl().newBuilder()
        query?.forEach { (k, v) -> if (v != null) url.addQueryParameter(k, v.toString()) }

        val builder = Request.Builder().url(url.build())
            .method(method, body)
            .header("Accept", "application/json")
        SecureStore.get(SecureStore.Key.AUTH_TOKEN)?.takeIf { it.isNotEmpty() }?.let {
            builder.header("Authorization", "Bearer $it")
        }
        return builder.build()
    }

    private suspend fun execute(request: Request): Pair<Int, Json> = withContext(Dispatchers.IO) {
        try {
            http.newCall(request).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                resp.code to Json.parse(text)
            }
        } catch (_: IOException) {
            // Unreachable server: status 0 marks the error as offline.
            throw ApiError(0, "Serveur injoignable, verifiez votre connexion", Json.parse(""))
        }
    }

    private suspend fun perform(request: Request, allowRefresh: Boolean): Json {
        val startedMs = System.currentTimeMillis()
        val (code, json) = execute(request)
        ActivityTracker.trackApiCall(request.method, request.url.encodedPath, code, startedMs)
        if (code in 200..299) return json

        if (code == 401 && allowRefresh && SecureStore.get(SecureStore.Key.REFRESH_TOKEN) != null) {
            // A bearer that another caller's refresh already replaced is replayed without a new refresh.
            val sent = request.header("Authorization")?.removePrefix("Bearer ")
            if (sent != null && sent != SecureStore.get(SecureStore.Key.AUTH_TOKEN) || refresh()) {
                val fresh = SecureStore.get(SecureStore.Key.AUTH_TOKEN)
                val replay = request.newBuilder().apply {
                    if (fresh != null) header("Authorization", "Bearer $fresh")
                }.build()
                return perform(replay, allowRefresh = false)
            }
            if (!sessionExpiredFired) {
                sessionExpiredFired = true
                withContext(Dispatchers.Main) { onSessionExpired?.invoke() }
            }
        }
        throw ApiError.from(code, json)
    }

    /** Returns true if the bearer was refreshed. Single-flight: concurrent callers share one exchange. */
    private suspend fun refresh(): Boolean {
        val (deferred, owner) = refreshLock.withLock {
            refreshInFlight?.let { it to false } ?: (CompletableDeferred<Boolean>().also { refreshInFlight = it }) to true
        }
        if (!owner) return deferred.await()
        // Not cancelled with the caller's screen: the exchange, the marker and the shared result
        // always finish, so later 401s never wait on a refresh that stopped halfway.
        return withContext(NonCancellable) {
            val ok = refreshTokens()
            refreshLock.withLock { refreshInFlight = null }
            deferred.complete(ok)
            ok
        }
    }

    private suspend fun refreshTokens(): Boolean {
        val refreshToken = SecureStore.get(SecureStore.Key.REFRESH_TOKEN) ?: return false
        val req = Request.Builder()
            .url(AppConfig.apiBaseUrl + ApiEndpoints.SESSION_REFRESH)
            .post(Json.wrap(mapOf("refreshToken" to refreshToken)).toString().toRequestBody(json))
            .header("Accept", "application/json")
            .build()
        return try {
            val (code, body) = execute(req)
            val newToken = body["token"].nonEmpty
            if (code == 200 && newToken != null) {
                SecureStore.set(newToken, SecureStore.Key.AUTH_TOKEN)
                body["refreshToken"].nonEmpty?.let {
                    SecureStore.set(it, SecureStore.Key.REFRESH_TOKEN)
                }
                true
            } else false
        } catch (_: ApiError) {
            false
        }
    }
}
