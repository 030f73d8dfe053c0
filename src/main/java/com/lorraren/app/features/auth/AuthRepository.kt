/*
 * Handles sign-in and sign-out against the backend and keeps three stores in step: tokens in
 * SecureStore, flags and the user id in preferences, and the in-memory UserSession. Login writes
 * the tokens and the logged-in flag, then loads the profile into the session. restoreSession uses
 * those stored values at startup and, when the network is offline, falls back to the cached user
 * id. Logout and clearLocalSession reset all three stores. ApiError statuses 401, 403 and 422 are
 * rethrown with messages meant for display.
 */
package com.lorraren.app.features.auth

import android.content.SharedPreferences
import com.lorraren.app.core.config.AppConfig
import com.lorraren.app.core.config.Prefs
import com.lorraren.app.core.network.ApiClient
import com.lorraren.app.core.network.ApiEndpoints
import com.lorraren.app.core.network.ApiError
import com.lorraren.app.core.network.Json
import com.lorraren.app.core.session.UserSession
import com.lorraren.app.core.storage.SecureStore
import com.lorraren.app.core.tracking.ActivityTracker
import com.lorraren.app.core.utils.ImageUrl

object AuthRepository {

    private val prefs: SharedPreferences get() = Prefs.prefs

    /**
     * Both the preference flag and a stored auth token are required, so a stale flag with empty
     * secure storage still reads as logged out.
     */
    val isLoggedIn: Boolean
        get() = prefs.getBoolean("is_logged_in", false) && SecureStore.get(SecureStore.Key.AUTH_TOKEN) != null

    var onboardingDone: Boolean
        get() = prefs.getBoolean("onboarding_done", false)
        set(v) { prefs.edit().putBoolean("onboarding_done", v).apply() }

    // MARK: - Auth

    suspend fun login(email: String, password: String) {
        val response: Json = try {
            ApiClient.post(ApiEndpoints.LOGIN, mapOf(
                "username"   to email,
                "password"   to password,
                "platform"   to AppConfig.PLATFORM
            ))
        } catch (e: ApiError) {
            // A 403 keeps the server's error.message when it is non-empty. Statuses other than 401
            // and 403 are rethrown unchanged.
            throw when (e.status) {
                403  -> ApiError(403, e.body["error"]["message"].nonEmpty ?: "Acces refuse", e.body)
                401  -> ApiError(401, "Identifiants incorrects", e.body)
                else -> e
            }
        }

        // Tokens are stored before the profile request. If fetchProfile then throws, the tokens
        // and the logged-in flag stay set.
        storeTokens(response)
        val loginUserType = response["userType"].nonEmpty ?: "client"

        val profile = fetchProfile()
        UserSession.update(profile, loginUserType)
        // Caches the id that restoreSession falls back on when offline.
        prefs.edit().putString("user_id", UserSession.current.id).apply()
        ActivityTracker.trackAction("login", UserSession.current.email)
    }

    suspend fun restoreSession(): Boolean {
        // Returns false without any network call when not logged in.
        if (!isLoggedIn) return false
        return try {
            UserSession.update(fetchProfile())
            true
        } catch (e: ApiError) {
            // The session survives offline only if a user id was cached. For example, an empty
            // stored id gives false. Any other ApiError also gives false but leaves the stored
            // tokens in place.
            if (e.isOffline) {
                val id = prefs.getString("user_id", "") ?: ""
                // Only id is replaced; the other session fields keep their current values.
                UserSession.mutate { it.copy(id = id) }
                id.isNotEmpty()
            } else false
        }
    }

    /**
     * Returns only the "data" member of the response.
     */
    suspend fun fetchProfile(): Json = ApiClient.get(ApiEndpoints.PROFILE)["data"]

    /** PATCH /profile → met à jour la session locale. Retourne les données fraîches. */
    suspend fun updateProfile(firstName: String, lastName: String?, phone: String?, address: String?): Json {
        val body = mutableMapOf<String, Any?>(
            "firstName" to firstName,
            "lastName"  to (lastName ?: ""),
            "phone"     to (phone ?: "")
        )
        // A null or empty address is left out of the body, while a null lastName or phone is sent
        // as an empty string.
        if (!address.isNullOrEmpty()) body["address"] = address

        val data = ApiClient.patch(ApiEndpoints.PROFILE, body)["data"]
        // Non-empty server values win. Otherwise the submitted or previous session values are
        // kept. phone is copied from the response as is, and address never comes from the
        // response.
        UserSession.mutate { state ->
            state.copy(
                firstName       = data["firstName"].nonEmpty ?: firstName,
                lastName        = data["lastName"].nonEmpty  ?: (lastName ?: ""),
                phone           = data["phone"].stringValue,
                address         = address ?: state.address,
                profilePhotoUrl = data["profilePhoto"].nonEmpty?.let { ImageUrl.fix(it) }
                    ?: state.profilePhotoUrl
            )
        }
        return data
    }

    // MARK: - OTP

    suspend fun sendOtp(phone: String) {
        ApiClient.post(ApiEndpoints.OTP_SEND, mapOf("phone" to phone))
    }

    @Throws(ApiError::class)
    suspend fun verifyOtp(identifier: String, code: String, type: String = "phone") {
        try {
            // Only the field matching type carries the identifier; the other is sent as null.
            ApiClient.post(ApiEndpoints.OTP_VERIFY, mapOf(
                "phone" to (if (type == "phone") identifier else null),
                "email" to (if (type == "email") identifier else null),
                "code"  to code,
                "type"  to type
            ))
        } catch (e: ApiError) {
            throw if (e.status == 422) ApiError(422, "Code invalide", e.body) else e
        }
    }

    // MARK: - Password

    suspend fun forgotPassword(email: String) {
        ApiClient.post(ApiEndpoints.PASSWORD_FORGOT, mapOf("email" to email))
    }

    // MARK: - Logout

    suspend fun logout() {
        // The logout event is tracked and flushed before any stored data is cleared.
        ActivityTracker.trackAction("logout")
        ActivityTracker.flush()
        val refreshToken = SecureStore.get(SecureStore.Key.REFRESH_TOKEN)
        if (!refreshToken.isNullOrEmpty()) {
            // Server-side logout failures are swallowed so that local data is always cleared. The
            // call is skipped when no refresh token is stored.
            runCatching {
                ApiClient.patch(ApiEndpoints.SESSION_LOGOUT, mapOf("refreshToken" to refreshToken))
            }
        }
        clearLocalSession()
    }

    fun clearLocalSession() {
        SecureStore.clear()
        prefs.edit().remove("user_id").putBoolean("is_logged_in", false).apply()
        UserSession.clear()
    }

    // MARK: - Private

    private fun storeTokens(data: Json) {
        SecureStore.set(data["token"].stringValue, SecureStore.Key.AUTH_TOKEN)
        // The auth token is written even when empty. A previous refresh token is kept unless the
        // response carries a non-empty one.
        data["refreshToken"].nonEmpty?.let { SecureStore.set(it, SecureStore.Key.REFRESH_TOKEN) }
        prefs.edit().putBoolean("is_logged_in", true).apply()
        ApiClient.resetSessionExpiredGuard()
    }
}
