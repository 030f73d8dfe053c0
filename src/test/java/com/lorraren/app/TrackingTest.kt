/*
 * Checks that ActivityTracker groups events into batches posted to tracking/logs, and that the
 * main tabs send a presence heartbeat. Each body recorded by StandInBackend is parsed back into
 * its batch and flattened into log entries, so the assertions check what reached the server rather
 * than the tracker's own queue. Tests flush before starting so that events left over from earlier
 * work are not counted.
 */
package com.lorraren.app

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton
import com.lorraren.app.core.tracking.ActivityTracker
import com.lorraren.app.features.auth.AuthRepository
import com.lorraren.app.features.main.MainFragment
import com.lorraren.stubs.StandInBackend.Companion.PASSWORD
import com.lorraren.stubs.StandInBackend.Companion.PREPARER_ID
import com.lorraren.stubs.StandInBackend.Companion.PREP_EMAIL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** J21 activity tracking and J22 presence. */
class TrackingTest : AppHarness() {
    private fun batches() = backend.trackingLogs.map { JSONObject(it) }
    /**
     * Turns every batch's logs array into one flat list of entries, in posting order.
     */
    private fun logs() = batches().flatMap { b -> b.getJSONArray("logs").let { a -> List(a.length()) { a.getJSONObject(it) } } }

    @Test
    fun signInToSignOutIsPostedInBatchesAndLogoutFlushesFirst() {
        runBlocking { ActivityTracker.flush() }
        AuthRepository.onboardingDone = true
        launch()
        waitText("Se connecter")
        type(0, PREP_EMAIL); type(1, PASSWORD)
        find(MaterialButton::class.java) { it.text == "Se connecter" }!!.performClick()
        waitText("Bonjour Awa")
        MainFragment.current!!.get()!!.b.tabBar.getChildAt(3).performClick()
        click("Se deconnecter")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitText("Mot de passe oublie")
        // Waits until a posted batch holds the logout event, which proves that logout pushed the
        // queue out.
        waitFor("batch") { logs().any { it.optString("name") == "logout" } }

        assertTrue(batches().all { it.getString("platform") == "order_filler_app" })
        val l = logs()
        // The login request is itself tracked as an api_call, with method, status and a
        // non-negative duration.
        val login = l.first { it.getString("type") == "api_call" && it.getString("path") == "/api/login" }
        assertEquals("POST", login.getString("method"))
        assertEquals(200, login.getInt("status"))
        assertTrue(login.getLong("durationMs") >= 0)
        assertTrue(l.any { it.getString("type") == "action" && it.getString("name") == "login" && it.getString("detail") == PREP_EMAIL })
        assertTrue(l.any { it.getString("type") == "page_view" && it.getString("name") == "missions_to_prepare" })
        // Posting the tracking batches must not produce entries of its own.
        assertTrue(l.none { it.optString("path").endsWith("/tracking/logs") })
        // The logout event still carries the id of the user who is leaving.
        assertEquals(PREPARER_ID, l.first { it.optString("name") == "logout" }.getString("userId"))
        val r = backend.requests
        // The first recorded tracking post must come before the server-side logout.
        assertTrue(r.indexOf("POST /api/tracking/logs") < r.indexOf("PATCH /api/session/logout"))
    }

    @Test
    fun twentyEventsPostAtOnceAndAFailedPostIsDropped() {
        runBlocking { ActivityTracker.flush() }
        val n = backend.trackingLogs.size
        repeat(19) { ActivityTracker.trackAction("tap", "$it") }
        // Nineteen queued events plus a short pause must post nothing yet.
        Thread.sleep(300)
        assertEquals(n, backend.trackingLogs.size)
        ActivityTracker.trackAction("tap", "19")
        waitFor("full batch") { backend.trackingLogs.size == n + 1 }
        // The twentieth event triggers exactly one batch holding all twenty entries.
        assertEquals(20, batches().last().getJSONArray("logs").length())
        runBlocking { ActivityTracker.flush() }
        // That batch emptied the queue, so a flush now posts nothing.
        assertEquals(n + 1, backend.trackingLogs.size)

        System.setProperty("lorraren.api", "http://127.0.0.1:1/api")
        // Queued while the API address points where nothing answers, so its flush fails.
        ActivityTracker.trackAction("lost")
        runBlocking { ActivityTracker.flush() }
        System.setProperty("lorraren.api", backend.apiUrl)
        runBlocking { ActivityTracker.flush() }
        // The failed event is not retried: with the real address restored, the count stays at n +
        // 1.
        assertEquals(n + 1, backend.trackingLogs.size)
    }

    @Test
    fun mainTabsSendTheHeartbeat() {
        launchSignedIn()
        // Polls until the backend has recorded exactly one heartbeat, sent with the signed-in
        // preparer's id.
        waitFor("heartbeat") { backend.heartbeats == listOf(PREPARER_ID) }
    }
}
