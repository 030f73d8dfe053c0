/*
 * Robolectric tests of the login screen in email and phone modes, plus a wrong-password case. The
 * submit button is enabled only once both the identifier and the password are filled; type(index,
 * text) fills the visible fields by position. A successful sign-in is checked through the welcome
 * toast, the main tabs, tokens in SecureStore and the user id in Prefs.
 */
package com.lorraren.app

import com.google.android.material.button.MaterialButton
import com.lorraren.app.core.config.Prefs
import com.lorraren.app.core.storage.SecureStore
import com.lorraren.app.design.PhoneFieldView
import com.lorraren.app.features.auth.AuthRepository
import com.lorraren.stubs.StandInBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** J3 sign-in from the login screen against the stand-in. */
class LoginTest : AppHarness() {
    /**
     * Looked up on each call, so it always reads the current button's state.
     */
    private fun submit() = activity.findViewById<MaterialButton>(R.id.submit)

    @Test
    fun emailSignInShowsWelcomeOpensMainTabsAndStoresSession() {
        toLogin()
        // Disabled with both fields empty.
        assertFalse(submit().isEnabled)
        type(1, StandInBackend.PASSWORD)
        // A password alone is not enough.
        assertFalse("email empty", submit().isEnabled)
        type(0, StandInBackend.PREP_EMAIL)
        assertTrue(submit().isEnabled)
        click("Se connecter")
        waitToast("Bienvenue Awa !")
        waitText("A preparer")
        assertTrue(shows("Compte"))
        // Both the access and refresh tokens are stored after sign-in.
        assertNotNull(SecureStore.get(SecureStore.Key.AUTH_TOKEN))
        assertNotNull(SecureStore.get(SecureStore.Key.REFRESH_TOKEN))
        // The signed-in user's id is kept in plain preferences.
        assertEquals(StandInBackend.PREPARER_ID, Prefs.prefs.getString("user_id", null))
        assertTrue(AuthRepository.isLoggedIn)
    }

    @Test
    fun phoneModeSignsInWithCountryPrefixAndIgnoresHiddenEmail() {
        toLogin()
        // An email typed before switching modes must not be sent.
        type(0, "someone@else.test")
        click("Telephone")
        // In phone mode fields() finds a single field, which type(0) fills with the password; the
        // number goes into the phone view's own edit.
        assertEquals(1, fields().size)
        type(0, StandInBackend.PASSWORD)
        assertFalse("phone empty", submit().isEnabled)
        // Only the national part is typed; the country prefix is not part of the input.
        find(PhoneFieldView::class.java)!!.edit.setText(StandInBackend.PREP_PHONE.removePrefix("+237"))
        // Lets the text change reach the button's enabled state.
        idle()
        assertTrue(submit().isEnabled)
        click("Se connecter")
        waitText("A preparer")
        // The same preparer signs in, so the phone number was used rather than the hidden email.
        assertEquals(StandInBackend.PREPARER_ID, Prefs.prefs.getString("user_id", null))
    }

    @Test
    fun wrongPasswordSaysIdentifiantsIncorrectsAndStaysOnLogin() {
        toLogin()
        type(0, StandInBackend.PREP_EMAIL)
        type(1, "wrong-password")
        click("Se connecter")
        waitToast("Identifiants incorrects")
        // The button comes back after the failed request so the user can try again.
        waitFor("submit re-enabled") { submit().isEnabled }
        assertTrue(shows("Connexion"))
        assertFalse(AuthRepository.isLoggedIn)
        // A failed login stores no token.
        assertEquals(null, SecureStore.get(SecureStore.Key.AUTH_TOKEN))
    }
}
