/*
 * Checks the customer-support screens against StandInBackend: the ticket list with admin presence
 * and unread counts, creating a ticket, and one ticket's chat. It also checks how SupportTicket
 * and SupportMessage fill in missing or odd JSON fields. UI tests open support from the account
 * tab of a signed-in user. They confirm side effects by counting the exact POST entries in the
 * backend's request log.
 */
package com.lorraren.app

import android.view.ViewGroup
import com.google.android.material.button.MaterialButton
import com.lorraren.app.core.network.Json
import com.lorraren.app.features.support.SupportMessage
import com.lorraren.app.features.support.SupportService
import com.lorraren.app.features.support.SupportTicket
import com.lorraren.stubs.StandInBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** J16 support: list and presence, new ticket, ticket chat; SupportTicket / SupportMessage parsing. */
class SupportTest : AppHarness() {
    /**
     * Signs in as the given account, then opens support from the account tab and waits for the
     * ticket list.
     */
    private fun openSupport(email: String = StandInBackend.PREP_EMAIL) {
        launchSignedIn(email); click("Compte"); click("Support client"); waitText("Mes demandes")
    }

    /**
     * Counts exact matches only, so each POST to that path counts once.
     */
    private fun posts(path: String) = backend.requests.count { it == "POST /api/$path" }

    /** Runs the pull-to-refresh listener of the page on screen. */
    @Test
    fun listShowsPresenceAndTicketsAndReloads() {
        openSupport()
        waitText("Carton manquant sur MIS-2408")
        // The backend starts with the admin offline, so the first presence label is the offline
        // one.
        assertTrue(shows("Hors ligne") && shows("nous verifions avec l'entrepot") && has("Hier") && has("1"))
        assertTrue(has("Changement de numero") && has("Ferme") && !has("Ouvert"))
        waitFor("socket") { backend.openSockets > 0 }
        // setAdminOnline broadcasts a presence frame to every open socket, so the label must
        // switch without a reload.
        backend.setAdminOnline(true); waitText("En ligne")
        backend.setAdminOnline(false); waitText("Hors ligne")

        click("Carton manquant"); waitText("Support Lorraren"); back()
        // The backend marks every message of a ticket as read when the ticket is fetched, so the
        // unread badge must be gone after returning.
        waitFor("ticket read") { has("Ouvert") && !has("1") }

        // Created through the service, not the UI, so the list only shows it after a manual
        // refresh.
        runBlocking { SupportService.create("Badge perdu", "Je n'ai plus mon badge.", "account") }
        pull(); waitText("Badge perdu")
    }

    @Test
    fun newTicketNeedsSubjectAndMessageThenOpensItsChatAndJoinsTheList() {
        // This account has no tickets, so the list starts on its empty state.
        openSupport(StandInBackend.OTHER_EMAIL)
        waitText("Aucune demande")
        click("Nouvelle demande"); waitText("Categorie")
        click("Livraison")
        type(0, "Colis abime")
        // With a subject but no message, Send stays disabled.
        assertFalse(find(MaterialButton::class.java) { it.text == "Envoyer" }!!.isEnabled)
        // Pressed while disabled; the single POST counted below shows that this press sent
        // nothing.
        click("Envoyer")
        type(1, "Le carton est ouvert.")
        click("Envoyer")
        waitFor("chat") { has("Ouvert") }
        assertTrue(has("Colis abime") && has("Le carton est ouvert."))
        assertEquals(1, posts("support/tickets"))
        back(); waitText("Mes demandes"); waitText("Colis abime")
        // The chosen category reaches the server as delivery, and single() also proves that only
        // one ticket exists.
        assertEquals("delivery", runBlocking { SupportService.tickets() }.single().category)
    }

    @Test
    fun chatShowsMessagesMineAndTeamAndSends() {
        openSupport()
        click("Carton manquant"); waitText("Support Lorraren · Hier")
        assertTrue(has("Carton manquant sur MIS-2408") && has("Ouvert") && shows("il manque un carton"))
        // The user's own messages carry no sender-name line.
        assertFalse(shows("Awa Diop ·"))
        // The send control is the second child of the input field's container.
        val sendIcon = (fields().single().parent as ViewGroup).getChildAt(1)
        // A message of only spaces must not be sent; the POST count below stays at one.
        type(0, "   "); sendIcon.performClick()
        type(0, "Merci, j'attends."); sendIcon.performClick()
        // After a successful send the field is cleared and the message appears in the chat.
        waitFor("sent") { fields().single().text.isEmpty() && has("Merci, j'attends.") }
        assertEquals(1, posts("support/tickets/${StandInBackend.TICKET_OPEN}/messages"))
    }

    @Test
    fun ticketAndMessageParsingFallbacks() {
        val t = SupportTicket.from(Json.parse("""{"id":7,"subject":"S","lastMessage":"","unreadCount":"2",
            "createdAt":"2024-03-05T10:00:00+01:00"}"""))
        // Shows the fallbacks: numeric id 7 becomes "7", missing category and status become other
        // and open, an empty lastMessage and a missing lastMessageAt become null, and unreadCount
        // "2" as text becomes 2.
        assertEquals(listOf("7", "other", "open", null, null, 2, "Ouvert"),
            listOf(t.id, t.category, t.status, t.lastMessage, t.lastMessageAt, t.unreadCount, t.statusLabel.first))
        // The offset is honoured: 10:00 at +01:00 is 09:00 UTC.
        assertEquals(1709629200000L, t.createdAt.time)
        // A status of new gets the same label as open.
        assertEquals(listOf("En cours", "Resolu", "Ferme", "Ouvert"),
            listOf("in_progress", "resolved", "closed", "new").map { SupportTicket.label(it).first })
        fun msg(j: String) = SupportMessage.from(Json.parse(j))
        // isMine is true for senderType user or for isMine true, and false when both say it is not
        // the user's.
        assertEquals(listOf(true, true, false),
            listOf("""{"senderType":"user"}""", """{"isMine":true}""", """{"senderType":"admin","isMine":false}""")
                .map { msg(it).isMine })
        val m = msg("""{"message":"x","attachmentUrl":"","createdAt":"2024-03-06T08:30:00.000Z"}""")
        // An empty attachmentUrl is treated as no attachment.
        assertNull(m.attachmentUrl)
        // Fractional seconds with Z parse to 08:30 UTC.
        assertEquals(1709713800000L, m.createdAt.time)
    }
}
