/*
 * Robolectric UI tests of the main tab screen, run against the local `backend` object, plus a
 * plain test of BoardStore.State's derived lists. The Tone shadow replaces Ringtone so that board
 * alerts can be counted instead of heard. The helpers reach into the live MainFragment and each
 * tab's stack host, read mission rows from the visible texts, and count board GET requests. Each
 * UI test calls launchSignedIn first, because `main` dereferences MainFragment.current and throws
 * until a main screen exists. BoardStateTest sets the signed-in id through UserSession, since the
 * preparer-based lists depend on it.
 */
package com.lorraren.app

import android.media.Ringtone
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.lorraren.app.core.network.Json
import com.lorraren.app.core.services.LorrarenMessagingService
import com.lorraren.app.core.session.UserSession
import com.lorraren.app.design.SegmentedControl
import com.lorraren.app.design.TopBar
import com.lorraren.app.features.fulfillment.BoardStore
import com.lorraren.app.features.fulfillment.Mission
import com.lorraren.app.features.fulfillment.PrepMissionDetailFragment
import com.lorraren.app.features.main.MainFragment
import com.lorraren.app.features.main.Tab
import com.lorraren.app.features.notifications.NotificationStore
import com.lorraren.app.features.notifications.NotificationsFragment
import com.lorraren.app.nav.StackHostFragment
import com.lorraren.stubs.StandInBackend.Companion.M_LOADED
import com.lorraren.stubs.StandInBackend.Companion.M_LOADING_MINE
import com.lorraren.stubs.StandInBackend.Companion.M_OFFERED
import com.lorraren.stubs.StandInBackend.Companion.O_PENDING
import com.lorraren.stubs.StandInBackend.Companion.ROOM
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** J6 main tabs, J7 to prepare (with realtime and push reloads), J8 ready, J9 warehouse. */
@Config(shadows = [BoardTest.Tone::class])
class BoardTest : AppHarness() {
    /** Counts the tones the board plays; Robolectric has no media player to give the ringtone. */
    @Implements(Ringtone::class)
    class Tone {
        /**
         * Replaces the real method so the ringtone behaves as if a local player exists and play
         * can be reached.
         */
        @Implementation fun createLocalMediaPlayer() = true
        /**
         * Only counts the call; no sound is produced.
         */
        @Implementation fun play() { plays++ }
        /**
         * A companion var is shared by every test in the JVM and is never reset, so tests compare
         * against a baseline read beforehand rather than against zero.
         */
        companion object { var plays = 0 }
    }

    /**
     * Throws if no main screen is alive or its reference has been cleared, so it is only usable
     * after launchSignedIn.
     */
    private val main get() = MainFragment.current!!.get()!!
    /**
     * Each tab's stack host is registered under the tab enum's name as its fragment tag; the cast
     * throws if that tag holds another fragment type.
     */
    private fun host(t: Tab) = main.childFragmentManager.findFragmentByTag(t.name) as StackHostFragment
    /**
     * A depth of 0 means the tab shows its root screen; each pushed detail adds 1.
     */
    private fun depth(t: Tab) = host(t).depth
    /**
     * Index 0 is the to-prepare tab, 1 the ready tab (tabMissions) and 2 the warehouse tab, as the
     * tests below use them; idle(400) lets the switch settle before assertions.
     */
    private fun tab(i: Int) { main.b.tabBar.getChildAt(i).performClick(); idle(400) }
    /**
     * Keeps screen order, so comparisons against it also check the sort.
     */
    private fun rows() = texts().filter { it.startsWith("MIS-") }
    /**
     * Passes only on an exact, ordered match: rowsAre(2405, 2403, 2404) needs rows() to be exactly
     * MIS-2405, MIS-2403, MIS-2404.
     */
    private fun rowsAre(vararg n: Int) = waitFor("rows $n") { rows() == n.map { "MIS-$it" } }
    /**
     * Counts the exact request line, so each board reload adds one and other preparer routes are
     * not counted.
     */
    private fun loads() = backend.requests.count { it == "GET /api/fulfillment/preparer/missions" }
    /** The swipe gesture: the spinner shows and the layout's listener runs; waits for the spinner to stop. */
    @Test
    fun tabsKeepTheirOwnStacksAndBackWalksOutThroughTheFirstTab() {
        launchSignedIn()
        val bar = main.b.tabBar
        rowsAre(2405, 2403, 2404)
        // The tab bar's badge shows the to-prepare list size taken from the store.
        assertTrue(texts(bar).contains("${BoardStore.state.value.toPrepare.size}"))
        click("MIS-2405")
        // Pushing a detail onto a tab's stack hides the tab bar.
        waitFor("bar hidden") { depth(Tab.TO_PREPARE) == 1 && !bar.isShown }
        tab(1)
        assertTrue(main.b.tabMissions.isShown && bar.isShown)
        tab(0)
        // Switching away and back keeps the pushed detail, so each tab owns its own stack.
        waitFor("stack kept") { depth(Tab.TO_PREPARE) == 1 && !bar.isShown }
        tab(0)
        // Reselecting the tab that is already current pops its stack to the root and shows the bar
        // again.
        waitFor("popped to root") { depth(Tab.TO_PREPARE) == 0 && bar.isShown && rows().isNotEmpty() }
        // Flushing pending transactions makes the push synchronous, so back() below runs while the
        // bar is still hiding.
        main.open(PrepMissionDetailFragment.create(M_LOADED)); host(Tab.TO_PREPARE).childFragmentManager.executePendingTransactions()
        back() // popped while the bar's 220 ms hide runs
        // Checked without waiting: the pop and the bar's return must happen at once.
        assertTrue(depth(Tab.TO_PREPARE) == 0 && bar.isShown)
        tab(1); click("MIS-2408")
        waitFor("pushed") { depth(Tab.READY) == 1 && !bar.isShown }
        back()
        waitFor("back pops") { depth(Tab.READY) == 0 && bar.isShown && main.b.tabMissions.isShown }
        // Back at the root of the ready tab returns to the first tab instead of leaving the app.
        back()
        assertTrue(main.b.tabQueue.isShown)
        assertFalse(activity.isFinishing)
        // Only back at the first tab's root finishes the activity.
        back()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun toPrepareShowsGreetingTilesRowsAndTheBell() {
        // Clearing the count first means the badge value of 6 can only come from the app's own
        // fetch.
        NotificationStore.unread.value = 0
        launchSignedIn()
        waitText("Bonjour Awa")
        rowsAre(2405, 2403, 2404)
        // The rows are in the same order as the store's toPrepare list.
        assertEquals(BoardStore.state.value.toPrepare.map { it.number }, rows())
        val t = texts()
        // Each tile's number is the text just before its label, so for example the text before
        // "Disponibles" must be "1".
        assertEquals(listOf("1", "2", "5"), listOf("Disponibles", "En cours", "Pretes").map { t[t.indexOf(it) - 1] })
        val bell = find(TopBar.IconButton::class.java)!!
        // The badge is the bell's only text, so the list must be exactly the count.
        waitFor("unread badge") { texts(bell) == listOf("6") }
        bell.performClick(); idle(400)
        // The notifications screen is pushed inside the to-prepare tab's stack, not onto the
        // activity.
        waitFor("notifications") { main.childFragmentManager.findFragmentByTag(Tab.TO_PREPARE.name)!!
            .childFragmentManager.fragments.any { it is NotificationsFragment } }
        back()
        var v: android.view.View? = find(android.widget.TextView::class.java, main.b.tabQueue) { it.text.toString() == "Pretes" }
        // Climbs from the label to its first clickable ancestor, which is the tile that handles
        // the tap.
        while (!v!!.isClickable) v = v.parent as android.view.View
        v.performClick(); idle(400)
        // Tapping that tile switches to the ready tab.
        assertTrue(main.b.tabMissions.isShown)
    }

    @Test
    fun failedLoadOffersRetryUnlessABoardIsShownAndEmptyBoardSaysSo() {
        // A copy keeps the seeded missions, in insertion order, so they can be restored after the
        // empty-board check.
        val seeded = LinkedHashMap(backend.missions)
        backend.missions.clear()
        launchSignedIn()
        waitText("Rien a preparer")
        // Pointing the API at a closed local port makes the next load fail.
        System.setProperty("lorraren.api", "http://127.0.0.1:1/api")
        pull()
        // With no rows on screen, a failed load shows the error with a retry button.
        waitText("Connexion impossible")
        System.setProperty("lorraren.api", backend.apiUrl)
        backend.missions.putAll(seeded)
        // Retry reloads from the restored backend.
        click("Reessayer")
        rowsAre(2405, 2403, 2404)
        // Removing this mission drops MIS-2403 from the next load.
        backend.missions.remove("mis-available")
        pull()
        rowsAre(2405, 2404)
        System.setProperty("lorraren.api", "http://127.0.0.1:1/api")
        pull()
        // A failed load while rows are shown keeps the last board.
        rowsAre(2405, 2404)
        // No error text appears in that case.
        assertFalse(shows("Connexion impossible"))
    }

    @Test
    fun realtimeEventsAndPushMessagesReloadTheBoard() {
        launchSignedIn()
        rowsAre(2405, 2403, 2404)
        // Waits for the realtime room subscription; events sent before it would not reach the app.
        waitFor("subscribed") { backend.subscribers(ROOM) == 1 }
        // Baseline, because plays carries over from earlier tests.
        val tones = Tone.plays
        backend.driverAccepts(M_OFFERED)
        backend.reportLoadIssue(M_LOADING_MINE, "Carton abime")
        // The two events together raise the count by exactly one.
        waitFor("tone", 2_000) { Tone.plays == tones + 1 }
        // The mission the driver accepted, MIS-2402, joins the to-prepare list.
        rowsAre(2405, 2402, 2403, 2404)
        waitText("Probleme de chargement signale par le livreur")
        idle(500)
        // After another 500 ms still only one tone, so nothing plays a second time.
        assertEquals(tones + 1, Tone.plays)
        // The tab badge follows the larger list and shows 4.
        assertTrue(texts(main.b.tabBar).contains("4"))

        // Each step below re-reads the count, so each trigger must cause its own reload.
        var n = loads()
        backend.createOrder()
        waitFor("order_created reload") { loads() > n }
        n = loads()
        backend.broadcast("order_update", JSONObject().put("orderId", O_PENDING).put("status", "preparing"), ROOM)
        waitFor("order_update reload") { loads() > n }
        n = loads()
        // A plain data message carrying only a title is enough to trigger a board reload.
        Robolectric.setupService(LorrarenMessagingService::class.java)
            .onMessageReceived(RemoteMessage(Bundle().apply { putString("title", "Nouvelle mission") }))
        waitFor("push reload") { loads() > n }
    }

    @Test
    fun readyTabListsMyLoadedMissionsNewestFirst() {
        launchSignedIn()
        tab(1)
        // The ready tab lists the missions this preparer finished, newest first.
        rowsAre(2411, 2410, 2409, 2408, 2407)
        backend.driverValidates(M_LOADED)
        // After the driver validates MIS-2407, it has the latest change and moves to the top.
        rowsAre(2407, 2411, 2410, 2409, 2408)
    }

    @Test
    fun warehouseStartsOnLoadingAndFiltersTheBoard() {
        launchSignedIn()
        tab(2)
        // The warehouse tab opens on its middle (loading) filter.
        rowsAre(2407, 2406, 2405, 2404, 2403)
        // Rows on this tab name their preparers.
        assertTrue(shows("Kofi Mensah") && shows("Awa Diop"))
        val filters = find(SegmentedControl::class.java)!!
        // Index 0 is the building filter and index 2 the ready filter, each reloading the rows.
        filters.getChildAt(0).performClick(); rowsAre(2401, 2402)
        filters.getChildAt(2).performClick(); rowsAre(2408)
        backend.missions.clear()
        // A new order is what makes the app reload; this reload now comes back empty.
        backend.createOrder()
        // The empty text names the selected filter, so each of the three filters has its own
        // message.
        waitText("Aucune mission pretes")
        filters.getChildAt(0).performClick(); waitText("Aucune mission en constitution")
        filters.getChildAt(1).performClick(); waitText("Aucune mission en chargement")
    }
}

/** BoardStore's derived lists over the signed-in preparer. */
class BoardStateTest {
    /**
     * Builds a mission from JSON: a null prep becomes JSON null, created sets the minute field of
     * createdAt (hour 08), and updated sets the minute field of updatedAt (hour 09) and defaults
     * to created. Every updatedAt is therefore later than every createdAt.
     */
    private fun m(id: String, status: String, prep: String? = null, created: Int = 0, updated: Int = created) =
        Mission.from(Json.parse("""{"id":"$id","status":"$status","preparerId":${prep?.let { "\"$it\"" }},
            "createdAt":"2024-05-01T08:${"%02d".format(created)}:00Z",
            "updatedAt":"2024-05-01T09:${"%02d".format(updated)}:00Z"}"""))

    private fun ids(l: List<Mission>) = l.map { it.id }

    @Test
    fun listsFollowStatusPreparerAndDates() {
        // The preparer lists are matched against this signed-in id.
        UserSession.update(Json.parse("""{"id":"ab-12"}"""))
        val s = BoardStore.State(listOf(
            m("draft", "draft", created = 5), m("offered", "offered", created = 1),
            m("free", "accepted", created = 3), m("mine", "accepted", "AB12", created = 4),
            m("loading", "loading", "ab-12", created = 9), m("other", "loading", "zz", created = 2, updated = 30),
            m("loaded", "loaded", "ab-12", updated = 10), m("ready", "ready", "ab-12", updated = 20),
            m("done", "completed", "ab-12", updated = 5), m("readyOther", "ready", "zz", updated = 40),
            m("cancelled", "cancelled", "ab-12", updated = 50)), loading = false)
        // toPrepare holds my loading mission plus accepted missions that are free or mine. "AB12"
        // matches "ab-12", so case and hyphens are ignored. The loading one comes first, then the
        // accepted ones in createdAt order 3, 4; the offered one, the draft and another preparer's
        // loading one are left out.
        assertEquals(listOf("loading", "free", "mine"), ids(s.toPrepare))
        // Loaded, ready and completed missions of mine, by updatedAt descending (20, 10, 5);
        // cancelled missions and other preparers' ready missions are excluded.
        assertEquals(listOf("ready", "loaded", "done"), ids(s.readyByMe))
        // Offered (created 1) comes before draft (created 5).
        assertEquals(listOf("offered", "draft"), ids(s.warehouseBuilding))
        // Loading, loaded and accepted missions of any preparer, by updatedAt descending: 30, 10,
        // 9, 4, 3. "loading" has updatedAt 9 by default.
        assertEquals(listOf("other", "loaded", "loading", "mine", "free"), ids(s.warehouseInProgress))
        // Ready missions of any preparer, by updatedAt 40 then 20; completed ones are not
        // included.
        assertEquals(listOf("readyOther", "ready"), ids(s.warehouseReady))

        // Same State object, new session: the lists are worked out again from the current user
        // when read.
        UserSession.update(Json.parse("""{"id":"zz"}"""))
        // Now the loading mission belonging to zz heads the list, and the unowned accepted one
        // stays.
        assertEquals(listOf("other", "free"), ids(s.toPrepare))
        assertEquals(listOf("readyOther"), ids(s.readyByMe))
    }
}
