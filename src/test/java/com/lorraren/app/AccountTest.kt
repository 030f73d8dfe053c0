package com.lorraren.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import com.google.android.material.button.MaterialButton
import com.lorraren.app.core.config.AppConfig
import com.lorraren.app.core.network.ApiClient
import com.lorraren.app.core.session.UserSession
import com.lorraren.app.features.auth.AuthRepository
import com.lorraren.app.features.notifications.NotificationStore
import com.lorraren.stubs.StandInBackend
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J13 account, J14 edit profile, J15 identity check, J17 help, settings and terms. */
class AccountTest : AppHarness() {
    /**
     * Waiting for the identity row confirms that the account page has been drawn.
     */
    private fun openAccount() {
        launchSignedIn(); click("Compte"); waitText("Verification d'identite")
    }

    /**
     * !! fails the test at once if no visible button has that text.
     */
    private fun button(text: String) = find(MaterialButton::class.java) { it.text == text }!!

    @Test
    fun accountShowsProfileKycUnreadAndRedraws() {
        openAccount()
        assertTrue(has("Awa Diop") && has("AD") && has(StandInBackend.PREP_EMAIL) && has("A faire"))
        assertFalse(shows("Compte verifie"))
        // Setting the unread flow directly checks that the page observes it and redraws the badge.
        NotificationStore.unread.value = 4
        waitFor("unread badge") { has("4") }
        // After the session loses its email and becomes approved, the page must redraw with the
        // verified banner, the phone number and the verified row.
        UserSession.mutate { it.copy(email = "", kycStatus = "approved") }
        waitText("Compte verifie")
        assertTrue(has(StandInBackend.PREP_PHONE) && has("Verifie"))
        click("Mes missions pretes")
        // The shortcut must switch to the missions tab.
        waitFor("Pretes tab") { activity.findViewById<View>(R.id.tab_missions).isShown }
    }

    @Test
    fun kycStateFromServerShowsOnPageAndAccountRow() {
        openAccount()
        // Each triple holds a server status, the identity page's heading for it and the account
        // row's label for it.
        for ((status, heading, row) in listOf(Triple("approved", "Identite verifiee", "Verifie"),
            Triple("reviewing", "Verification en cours", "En cours"), Triple("rejected", "Piece refusee", "Refuse"))) {
            backend.setKycStatus(status)
            click("Verification d'identite"); waitText(heading)
            // The upload button should appear only for a rejected status.
            assertEquals(status == "rejected", shows("Envoyer une piece d'identite"))
            // Going back must update the account row to the new status.
            back(); waitFor("row $row") { has(row) }
            // The verified banner should show only for the approved status.
            assertEquals(status == "approved", shows("Compte verifie"))
        }
    }

    @Test
    fun kycSendsPickedDocumentAndBecomesPending() {
        openAccount()
        click("Verification d'identite"); waitText("Verifiez votre identite")
        click("Envoyer une piece d'identite")
        // Robolectric records the picker intent instead of opening a picker, and the test then
        // feeds the result back by hand.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        // A small temp file plays the picked document, and its bytes are compared with what the
        // server stored.
        val doc = File.createTempFile("kyc", ".png").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(doc)))
        waitText("Verification en cours")
        assertTrue(has("En cours") && !shows("Envoyer une piece"))
        // Reads the status straight from the API to confirm the server marked it submitted.
        val kyc = runBlocking { ApiClient.get("/kyc/status") }["data"]
        assertEquals("submitted", kyc["status"].stringValue)
        val sent = OkHttpClient().newCall(Request.Builder().url(kyc["documentUrl"].stringValue).build()).execute()
        // Downloads the stored document and expects the same bytes that were picked.
        assertArrayEquals(doc.readBytes(), sent.body!!.bytes())
        back(); waitFor("row En cours") { has("En cours") }
    }

    @Test
    fun editProfileSavesAndCardShowsNewValues() {
        openAccount()
        click("Awa Diop"); waitText("Modifier le profil")
        // The field order is first name, last name, phone and address; the type calls below index
        // into this order.
        assertEquals(listOf("Awa", "Diop", StandInBackend.PREP_PHONE, "Rue Joss, Akwa, Douala"), fields().map { it.text })
        type(0, "Aminata"); type(1, "Sow"); type(3, "Bonanjo, Douala")
        click("Enregistrer")
        waitText("Aminata Sow")
        assertTrue(has("AS"))
        // Fetching the profile again checks that the server saved the values, not only the screen.
        val p = runBlocking { AuthRepository.fetchProfile() }
        assertEquals(listOf("Aminata", "Sow", "Bonanjo, Douala"),
            listOf(p["firstName"].stringValue, p["lastName"].stringValue, p["address"].stringValue))
    }

    @Test
    fun editProfileRefusesBlankFirstNameAndShowsServerError() {
        openAccount()
        click("Awa Diop"); waitText("Modifier le profil")
        // A first name made only of spaces must disable save, so the following click sends no
        // request.
        type(0, "  ")
        assertFalse(button("Enregistrer").isEnabled)
        click("Enregistrer")
        // The phone typed here is expected to make the backend answer with phone_already_used.
        type(0, "Awa"); type(2, "+237677001122")
        assertTrue(button("Enregistrer").isEnabled)
        click("Enregistrer")
        waitToast("phone_already_used")
        // After the error the edit page stays open and save is enabled again.
        assertTrue(shows("Modifier le profil") && button("Enregistrer").isEnabled)
        // A single PATCH proves that the click on the disabled button sent nothing.
        assertEquals(1, backend.requests.count { it.startsWith("PATCH /api/profile") })
    }

    @Test
    fun helpTermsAndSettingsOpenTheirPages() {
        openAccount()
        click("Aide & FAQ"); waitText("Comment prendre une mission ?"); back()
        click("Conditions d'utilisation"); waitText("1. Objet"); back()
        click("Reglages"); waitText("Version")
        // Lists the visible non-blank texts in tree order. "Notifications" appears twice, once as
        // the section header and once as the row title, and the list ends with the page title.
        assertEquals(listOf("Notifications", "Notifications", "Activees", "Application", "Version",
            AppConfig.appVersion, "Reglages"), texts().filter { it.isNotBlank() })
        click("Activees")
        // Tapping the state row must start the system's notification settings screen.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
