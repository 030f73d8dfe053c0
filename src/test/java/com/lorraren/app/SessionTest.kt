/*
 * Runs the app under Robolectric against the in-memory StandInBackend to check five things:
 * sign-in that needs a one-time code, password reset, restoring a saved session at launch,
 * sign-out, and renewing an expired access token. Tests drive the screens through inherited
 * helpers. They read results from three places: the fragment on top of the stack, the backend's
 * request log and counters, and the user id and tokens kept in Prefs and SecureStore. Several
 * tests change the server state mid-test, by clearing its access tokens, wrapping its dispatcher
 * or ending the session with a raw call.
 */
package com.lorraren.app

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.lorraren.app.core.config.Prefs
import com.lorraren.app.core.network.ApiClient
import com.lorraren.app.core.session.UserSession
import com.lorraren.app.core.storage.SecureStore
import com.lorraren.app.features.auth.AuthRepository
import com.lorraren.app.features.auth.LoginFragment
import com.lorraren.app.features.auth.OtpFragment
import com.lorraren.app.features.main.MainFragment
import com.lorraren.app.nav.StackHostFragment
import com.lorraren.stubs.StandInBackend
import com.lorraren.stubs.StandInBackend.Companion.OTP_EMAIL
import com.lorraren.stubs.StandInBackend.Companion.OTP_PHONE
import com.lorraren.stubs.StandInBackend.Companion.OTP_USER_ID
import com.lorraren.stubs.StandInBackend.Companion.PASSWORD
import com.lorraren.stubs.StandInBackend.Companion.PREPARER_ID
import com.lorraren.stubs.StandInBackend.Companion.PREP_EMAIL
import com.lorraren.stubs.StandInBackend.Companion.UNVERIFIED_EMAIL
import com.lorraren.stubs.StandInBackend.Companion.UNVERIFIED_USER_ID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** J4 OTP, J5 forgot password, J1 restored session, J18 sign out, J20 session expiry. */
class SessionTest : AppHarness() {
    /**
     * The fragment in root_container; tests compare it with MainFragment to tell that the
     * signed-in tabs are showing.
     */
    private fun rootScreen() = activity.supportFragmentManager.findFragmentById(R.id.root_container)
    /**
     * The last visible child of the stack host, which is the screen on top. It gives null when the
     * root is not a StackHostFragment, so `is` checks just fail and waitFor keeps polling.
     */
    private fun stackTop() = (rootScreen() as? StackHostFragment)?.childFragmentManager?.fragments?.lastOrNull { it.isVisible }
    /**
     * Tests treat a null here as proof that the saved session was wiped.
     */
    private fun userId() = Prefs.prefs.getString("user_id", null)
    private fun token(k: SecureStore.Key) = SecureStore.get(k)

    /**
     * Puts the login identifier in the first field and the shared password in the second, then
     * presses the sign-in button by its label.
     */
    private fun signIn(user: String) { type(0, user); type(1, PASSWORD); click("Se connecter") }

    /** Waits for OtpFragment and checks what LoginFragment handed it. */
    private fun otpScreen(identifier: String, type: String, user: String) {
        waitFor("otp screen") { stackTop() is OtpFragment }
        val a = stackTop()!!.requireArguments()
        // Compared as one list so a failure prints all four arguments. The identifier is the phone
        // or email that the backend named in its 403 answer, so it can differ from what was typed.
        assertEquals(listOf(identifier, type, user, PASSWORD),
            listOf(a.getString("identifier"), a.getString("type"), a.getString("username"), a.getString("password")))
        // The code's destination must also appear in the visible text.
        waitText("envoye a $identifier")
    }

    private fun enterCode(code: String) { type(0, code); click("Verifier") }

    /** A raw call to the stand-in, as another client would make it; returns the HTTP status. */
    private fun call(method: String, path: String, bearer: String?, body: String? = null) = runBlocking(Dispatchers.IO) {
        val req = Request.Builder().url(backend.apiUrl + path)
            .method(method, body?.toRequestBody("application/json".toMediaType()))
        // A null bearer sends no Authorization header. The backend matches its logout route before
        // its bearer check, so a logout still succeeds without one.
        bearer?.let { req.header("Authorization", "Bearer $it") }
        // `use` closes the response, and only the status code leaves the block.
        ApiClient.http.newCall(req.build()).execute().use { it.code }
    }

    @Test
    fun otpRequiredAccountResendsRejectsWrongCodeThenVerifiesAndSignsIn() {
        toLogin()
        signIn(OTP_EMAIL)
        otpScreen(OTP_PHONE, "phone", OTP_EMAIL)
        click("Renvoyer le code")
        waitToast("Code renvoye")
        // Log entries are "METHOD path" strings, so this shows that the resend reached the
        // otp/send route.
        assertTrue(backend.requests.contains("POST /api/otp/send"))
        // The backend overwrites the stored code on every send, so after the resend this is the
        // newest code for the phone.
        val code = backend.lastOtp(OTP_PHONE)!!
        // Picks a six-digit code that is sure to differ from the real one: 111111 if the real code
        // is 000000, otherwise 000000.
        enterCode(if (code == "000000") "111111" else "000000")
        waitToast("Code invalide")
        // A wrong code must leave the user on the code screen.
        assertTrue(stackTop() is OtpFragment)
        enterCode(code)
        waitToast("Bienvenue Boris !")
        waitText("A preparer")
        // The account's id is saved only once verification succeeds.
        assertEquals(OTP_USER_ID, userId())
    }

    @Test
    fun emailNotVerifiedAccountVerifiesByEmail() {
        toLogin()
        signIn(UNVERIFIED_EMAIL)
        // For an unverified email the backend names the email itself, so the code goes to that
        // address with type email.
        otpScreen(UNVERIFIED_EMAIL, "email", UNVERIFIED_EMAIL)
        // The backend generated this code during the sign-in attempt; the test reads it straight
        // from the backend.
        enterCode(backend.lastOtp(UNVERIFIED_EMAIL)!!)
        waitText("A preparer")
        assertEquals(UNVERIFIED_USER_ID, userId())
    }

    @Test
    fun forgotPasswordNeedsAnAddressSendsItConfirmsAndReturnsToLogin() {
        toLogin()
        click("Mot de passe oublie")
        waitText("Reinitialiser le mot de passe")
        val send = find(MaterialButton::class.java) { it.text == "Envoyer" }!!
        // Send starts disabled with an empty field, and typing only spaces must keep it disabled.
        assertFalse(send.isEnabled)
        type(0, "  ")
        assertFalse(send.isEnabled)
        type(0, PREP_EMAIL)
        click("Envoyer")
        waitText("Un lien de reinitialisation a ete envoye a $PREP_EMAIL")
        // Exactly one address reached password/forgot, stored as it was sent.
        assertEquals(listOf(PREP_EMAIL), backend.forgotEmails)
        click("Retour a la connexion")
        waitFor("login") { stackTop() is LoginFragment }
        assertTrue(shows("Se connecter"))
    }

    @Test
    fun storedSessionOpensMainTabsWithoutLogin() {
        // Signs in through the repository, with no UI, so tokens and user id are saved. It then
        // clears the in-memory user, so the launch has to rebuild it from storage.
        runBlocking { AuthRepository.login(PREP_EMAIL, PASSWORD) }
        UserSession.clear()
        launch()
        waitText("A preparer")
        assertTrue(rootScreen() is MainFragment)
        // The first name must be known again after launch, even though the in-memory session was
        // cleared.
        assertEquals("Awa", UserSession.current.firstName)
    }

    @Test
    fun unreachableServerStillOpensMainFromSavedUserId() {
        runBlocking { AuthRepository.login(PREP_EMAIL, PASSWORD) }
        UserSession.clear()
        // Set after the login so only the launch sees an address where nothing answers. Startup
        // must then fall back to the saved user id.
        System.setProperty("lorraren.api", "http://127.0.0.1:1/api")
        launch()
        waitFor("main") { rootScreen() is MainFragment }
        assertEquals(PREPARER_ID, UserSession.current.id)
        // The user still counts as signed in despite the failed network call.
        assertTrue(AuthRepository.isLoggedIn)
    }

    @Test
    fun tokenRejectedByServerClearsSessionAndShowsLogin() {
        AuthRepository.onboardingDone = true
        runBlocking { AuthRepository.login(PREP_EMAIL, PASSWORD) }
        stopAll(); startBackend() // a server that knows neither token
        launch()
        waitFor("login") { stackTop() is LoginFragment }
        // Lets pending work run, then checks that nothing moves the user away from login
        // afterwards.
        idle(1000)
        assertTrue(stackTop() is LoginFragment)
        // The rejection must also erase the saved user id and refresh token, not just switch
        // screens.
        assertFalse(AuthRepository.isLoggedIn)
        assertNull(userId())
        assertNull(token(SecureStore.Key.REFRESH_TOKEN))
    }

    @Test
    fun signOutAsksConfirmationThenClosesSocketLogsOutAndClearsSession() {
        launchSignedIn()
        // The backend records a socket only after its bearer check passes, so one open socket
        // confirms the signed-in realtime connection.
        waitFor("socket") { backend.openSockets == 1 }
        // Kept before sign-out so it can be replayed against the backend afterwards.
        val bearer = token(SecureStore.Key.AUTH_TOKEN)
        click("Compte")
        click("Se deconnecter")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Dismissing the dialog must change nothing: the user stays signed in, the socket stays
        // open and no logout call is made.
        idle(400)
        assertTrue(AuthRepository.isLoggedIn)
        assertEquals(1, backend.openSockets)
        assertFalse(backend.requests.any { it.contains("logout") })

        click("Se deconnecter")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("login") { stackTop() is LoginFragment }
        waitFor("socket closed") { backend.openSockets == 0 }
        assertTrue(backend.requests.contains("PATCH /api/session/logout"))
        // The backend's logout deletes the refresh token and every access token of that user, so
        // the old bearer now gets 401.
        assertEquals("server ended the session", 401, call("GET", "/profile", bearer))
        assertNull(token(SecureStore.Key.AUTH_TOKEN))
        assertNull(token(SecureStore.Key.REFRESH_TOKEN))
        assertNull(userId())
    }

    @Test
    fun staleBearerIsRefreshedOnceForParallelCallsAndReplayed() {
        launchSignedIn()
        repeat(3) { round -> // the race shows only in some rounds
            backend.expireAccessTokens()
            val ids = mutableListOf<String>()
            // Eight profile calls start together on the activity's scope, all holding the same
            // expired bearer.
            activity.lifecycleScope.launch {
                ids += List(8) { async { ApiClient.get("/profile")["data"]["id"].stringValue } }.awaitAll()
            }
            waitFor("replays") { ids.size == 8 }
            assertEquals(List(8) { PREPARER_ID }, ids)
            // refreshCount keeps growing across rounds, so rounds 0, 1 and 2 must read 1, 2 and 3.
            // The backend deletes a refresh token when it is used, so a second refresh in the same
            // burst would also be refused with 401.
            assertEquals("one refresh per burst", round + 1, backend.refreshCount)
        }
    }

    @Test
    fun refreshOutlivesTheScreenThatStartedItSoLaterCallsGoThrough() {
        launchSignedIn()
        backend.expireAccessTokens()
        var left: Job? = null
        // Reads the backend's private MockWebServer by reflection so its dispatcher can be
        // wrapped.
        val server = StandInBackend::class.java.getDeclaredField("server").apply { isAccessible = true }.get(backend) as MockWebServer
        // The dispatcher that start installed, which handles each request under the backend's
        // lock; the wrapper passes every request on to it.
        val answer = server.dispatcher
        server.dispatcher = object : Dispatcher() { // the screen is left while its refresh is on the way
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Cancels the first call's coroutine as soon as its refresh request reaches the
                // server. The refresh itself is still answered.
                if (request.path == "/api/session/refresh") left?.cancel()
                return answer.dispatch(request)
            }
        }
        left = activity.lifecycleScope.launch { ApiClient.get("/profile") }
        // A cancelled job also counts as completed, so this waits until the cancellation has
        // settled.
        waitFor("screen left") { left?.isCompleted == true }
        val ids = mutableListOf<String>()
        activity.lifecycleScope.launch { ids += ApiClient.get("/profile")["data"]["id"].stringValue }
        waitFor("later call") { ids.isNotEmpty() }
        assertEquals(listOf(PREPARER_ID), ids)
        // The later call must reuse the tokens from the interrupted refresh instead of starting
        // another one.
        assertEquals(1, backend.refreshCount)
    }

    @Test
    fun refusedRefreshSaysSessionExpiredAndShowsLogin() {
        launchSignedIn()
        // the session is ended on the server side (as from another device)
        call("PATCH", "/session/logout", null, """{"refreshToken":"${token(SecureStore.Key.REFRESH_TOKEN)}"}""")
        // runCatching stops the failed call's exception from escaping the coroutine. The test
        // checks the outcome through the toast and the screen instead.
        activity.lifecycleScope.launch { runCatching { ApiClient.get("/profile") } }
        waitToast("Session expiree, veuillez vous reconnecter")
        waitFor("login") { stackTop() is LoginFragment }
        assertFalse(AuthRepository.isLoggedIn)
    }
}
