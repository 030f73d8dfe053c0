/*
 * Robolectric tests of the notification list opened from the bell or the account tab, of push
 * messages handled by LorrarenMessagingService, and of the routing rules in PushRouting,
 * PushService.dataFrom, AppNotification.from and NotificationStore. The helpers find the visible
 * fragment on top and the tab tag of its host, read posted system notifications and their tap
 * intents through shadows, and count unread items on the backend. Tests that post notifications
 * grant POST_NOTIFICATIONS first. Paging, read counts and badge values all come from the backend's
 * seeded notifications for the preparer.
 */
package com.lorraren.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.core.os.bundleOf
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.firebase.messaging.RemoteMessage
import com.lorraren.app.core.network.Json
import com.lorraren.app.core.services.LorrarenMessagingService
import com.lorraren.app.core.services.PushService
import com.lorraren.app.design.TopBar
import com.lorraren.app.features.auth.AuthRepository
import com.lorraren.app.features.fulfillment.PrepMissionDetailFragment
import com.lorraren.app.features.fulfillment.PrepOrderDetailFragment
import com.lorraren.app.features.main.PushRouting
import com.lorraren.app.features.notifications.AppNotification
import com.lorraren.app.features.notifications.NotificationStore
import com.lorraren.app.features.notifications.NotificationsFragment
import com.lorraren.app.features.support.TicketChatFragment
import com.lorraren.stubs.StandInBackend.Companion.M_LOADED
import com.lorraren.stubs.StandInBackend.Companion.M_READY
import com.lorraren.stubs.StandInBackend.Companion.O_PENDING
import com.lorraren.stubs.StandInBackend.Companion.OTHER_EMAIL
import com.lorraren.stubs.StandInBackend.Companion.PASSWORD
import com.lorraren.stubs.StandInBackend.Companion.PREPARER_ID
import com.lorraren.stubs.StandInBackend.Companion.PREP_EMAIL
import com.lorraren.stubs.StandInBackend.Companion.TICKET_OPEN
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** J12 notifications and J19 push, with PushRouting, AppNotification and NotificationStore rules. */
class NotificationsTest : AppHarness() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Built once per test on first use, so every message() call goes through the same service
     * instance.
     */
    private val service by lazy { Robolectric.buildService(LorrarenMessagingService::class.java).get() }

    /**
     * Visible fragments in manager order, each followed by its own visible children, so the
     * deepest and latest screen comes last.
     */
    private fun shown(fm: FragmentManager = activity.supportFragmentManager): List<Fragment> =
        fm.fragments.filter { it.view?.isShown == true }.flatMap { listOf(it) + shown(it.childFragmentManager) }

    private fun top() = shown().last()

    /** The screen on top once it is [T], with the tab (host tag) it sits in. */
    private inline fun <reified T : Fragment> opened(): Pair<T, String?> {
        // Waits until the top screen is of type T; the returned tag is the host's tag, which is
        // the tab name.
        waitFor(T::class.java.simpleName) { top() is T }
        // Returns that screen with its parent's tag.
        return (top() as T).let { it to it.parentFragment?.tag }
    }

    /**
     * Locks the backend while reading, since its request handling changes these records.
     */
    private fun unreadAtServer() = synchronized(backend) { backend.notifications.count { it.userId == PREPARER_ID && !it.read } }

    /**
     * The badge is the bell's second child and gives null while hidden.
     */
    private fun badge(b: TopBar.IconButton) = (b.getChildAt(1) as android.widget.TextView).takeIf { it.isShown }?.text?.toString()

    /**
     * single() throws unless exactly one posted notification has this title.
     */
    private fun posted(title: String): Notification = shadowOf(app.getSystemService(NotificationManager::class.java))
        .allNotifications.single { it.extras.getString(Notification.EXTRA_TITLE) == title }

    /**
     * The intent the notification's pending intent would start when tapped.
     */
    private fun tapOf(title: String): Intent = shadowOf(posted(title).contentIntent).savedIntent

    /**
     * The pairs become the message's data bundle.
     */
    private fun message(vararg p: Pair<String, String>) = service.onMessageReceived(RemoteMessage(bundleOf(*p)))

    @Test
    fun bellOpensGroupedPagedNotificationsWhoseTapsMarkReadAndOpenTargets() {
        launchSignedIn()
        val bell = find(TopBar.IconButton::class.java)!!
        bell.performClick()
        // Items are grouped under today, yesterday and older headers.
        waitText("Aujourd'hui"); assertTrue(shows("Hier") && shows("Plus tot"))
        val scroll = find(NestedScrollView::class.java)!!
        scroll.scrollTo(0, scroll.getChildAt(0).height)
        // Scrolling to the bottom loads the second page, for 27 items in all.
        waitFor("page 2") { NotificationStore.items.value.size == 27 }
        // After that page nothing more is left to load.
        assertFalse(NotificationStore.hasMore)
        scroll.scrollTo(0, 0); idle(); scroll.scrollTo(0, scroll.getChildAt(0).height); idle(200)
        // Reaching the bottom again after the last page sends no page-3 request.
        assertEquals(0, backend.requests.count { "notifications?page=3" in it })

        click("Mission prete")
        // A mission notification opens the mission detail with that mission's id.
        assertEquals(M_READY, opened<PrepMissionDetailFragment>().first.requireArguments().getString("id"))
        back(); click("Commande a preparer"); opened<PrepOrderDetailFragment>()
        back(); click("Reponse du support"); opened<TicketChatFragment>()
        // The three taps marked three items read both on the server and locally, leaving 3 unread.
        back(); waitFor("3 unread") { unreadAtServer() == 3 && NotificationStore.unread.value == 3 }
        // The bell's badge shows the lower count after returning.
        back(); waitFor("badge 3") { badge(bell) == "3" }

        val counts = backend.requests.count { "unread-count" in it }
        click("Compte"); click("Notifications"); opened<NotificationsFragment>()
        // The page's own load ends with an unread-count fetch; "Tout lire" comes after it.
        waitFor("page loaded") { backend.requests.count { "unread-count" in it } > counts }
        // Gives the finished load time to settle before the tap.
        Thread.sleep(200); idle()
        click("Tout lire")
        // "Tout lire" hides itself once the server has nothing unread.
        waitFor("all read") { !shows("Tout lire") && unreadAtServer() == 0 }
        back(); click("A preparer")
        // With nothing unread, the badge is hidden.
        assertNull(badge(bell))
    }

    @Test
    fun noNotificationsShowsEmptyState() {
        // This account has no notifications.
        launchSignedIn(OTHER_EMAIL)
        find(TopBar.IconButton::class.java)!!.performClick()
        waitText("Aucune notification")
        // There is nothing to mark, so "Tout lire" is not offered.
        assertFalse(shows("Tout lire"))
    }

    @Test
    fun newTokenIsSentOnlyWhenSignedInAndRegisterTokenFailsQuietly() {
        // Signed out, a new token is not sent.
        service.onNewToken("tok-out")
        // Called before login, this must return without throwing.
        PushService.registerToken()
        runBlocking { AuthRepository.login(PREP_EMAIL, PASSWORD) }
        PushService.registerToken()
        service.onNewToken("tok-in")
        waitFor("token") { backend.fcmTokens[PREPARER_ID] == "tok-in" }
        // Only one fcm-token request reaches the backend across these four calls, and it carries
        // tok-in.
        assertEquals(1, backend.requests.count { "fcm-token" in it })
    }

    @Test
    fun messagePostsNotificationReloadsBoardAndUnread() {
        // Without this permission, nothing would be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        launchSignedIn(); waitText("MIS-2403")
        // Resetting the count means only a reload can bring it back to 6.
        NotificationStore.unread.value = 0
        val boards = backend.requests.count { "preparer/missions" in it }
        // A notification-style message: title and body come from the gcm.n keys.
        message("gcm.n.e" to "1", "gcm.n.title" to "Nouvelle mission", "gcm.n.body" to "MIS-2403 vous attend", "missionId" to M_READY)
        // The message refreshes both the unread count and the board.
        waitFor("reloads") { NotificationStore.unread.value == 6 && backend.requests.count { "preparer/missions" in it } > boards }
        // A data-only message with title and message keys is posted too.
        message("title" to "Support", "message" to "Nouveau message")
        mapOf("Nouvelle mission" to "MIS-2403 vous attend", "Support" to "Nouveau message").forEach { (title, body) ->
            assertEquals(PushService.CHANNEL_ID, posted(title).channelId)
            assertEquals(body, posted(title).extras.getString(Notification.EXTRA_TEXT))
        }
    }

    @Test
    fun notificationTapOpensItsTargetInTheRightTab() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        runBlocking { AuthRepository.login(PREP_EMAIL, PASSWORD) }
        // Posted while the app is closed; its tap intent then starts the activity.
        message("type" to "support", "ticketId" to TICKET_OPEN, "title" to "Support")
        launch(tapOf("Support"))
        // A support ticket opens in the account tab's stack.
        assertEquals("ACCOUNT", opened<TicketChatFragment>().second)
        // An orderId with a mission status is treated as a mission.
        message("orderId" to M_LOADED, "status" to "MISSION_LOADED", "title" to "Mission")
        // onNewIntent is protected, so it is called by reflection to deliver the second tap to the
        // running activity.
        ReflectionHelpers.callInstanceMethod<Unit>(activity, "onNewIntent", ClassParameter.from(Intent::class.java, tapOf("Mission")))
        val (mission, tab) = opened<PrepMissionDetailFragment>()
        // The mission opens in the to-prepare tab with the id from orderId.
        assertEquals(M_LOADED, mission.requireArguments().getString("id")); assertEquals("TO_PREPARE", tab)
    }

    @Test
    fun pushRoutingAndNotificationBranches() {
        launchSignedIn()
        fun route(vararg p: Pair<String, String>): Pair<Fragment, String?> {
            // Routes, lets the screen settle, and returns the top screen with its tab.
            PushRouting.open(mapOf(*p)); idle(400); return top().let { it to it.parentFragment?.tag }
        }
        fun id(f: Fragment) = f.arguments?.getString("id")
        // Support with a ticket opens the chat in the account tab.
        route("type" to "support", "ticketId" to TICKET_OPEN).let { assertTrue(it.first is TicketChatFragment); assertEquals("ACCOUNT", it.second) }
        // Support without a ticket falls back to the notification list.
        assertTrue(route("type" to "support").first is NotificationsFragment)
        // A ticketId without the support type also lands on the list, in the to-prepare tab.
        assertEquals("TO_PREPARE", route("ticketId" to TICKET_OPEN).let { assertTrue(it.first is NotificationsFragment); it.second })
        // missionId wins when both ids are present.
        route("missionId" to M_LOADED, "orderId" to O_PENDING).first.let { assertTrue(it is PrepMissionDetailFragment); assertEquals(M_LOADED, id(it)) }
        // An orderId with an order status opens the order detail.
        route("orderId" to O_PENDING, "status" to "pending").first.let { assertTrue(it is PrepOrderDetailFragment); assertEquals(O_PENDING, id(it)) }

        val fcmTap = Intent().putExtras(bundleOf("google.message_id" to "0:1", "gcm.n.title" to "T", "orderId" to O_PENDING))
        // For an FCM tap, google.message_id and gcm.n.title are dropped and only the app's data
        // keys remain.
        assertEquals(mapOf("orderId" to O_PENDING), PushService.dataFrom(fcmTap))
        // An intent without google.message_id is not treated as a push.
        assertNull(PushService.dataFrom(Intent().putExtra("orderId", O_PENDING)))

        // Builds a notification with only id, type and data, so createdAt is missing.
        fun n(type: String, data: String) = AppNotification.from(Json.parse("""{"id":"x","type":"$type","data":$data}"""))
        n("delivery", """{"deliveryId":"d1"}""").let { assertEquals("d1", it.orderId); assertNull(it.missionId)
            // A delivery uses deliveryId as its orderId and gets the box icon in the brand colour;
            // the missing createdAt becomes the current time, within 60 s.
            assertEquals(R.drawable.ic_box to R.color.brand, it.icon); assertTrue(System.currentTimeMillis() - it.createdAt.time < 60_000) }
        // A mission_ status turns orderId into missionId.
        assertEquals("m1", n("mission", """{"orderId":"m1","status":"mission_ready"}""").missionId)
        // An order with a plain status gets no missionId.
        assertNull(n("order", """{"orderId":"o1","status":"READY"}""").missionId)
        assertEquals(R.drawable.ic_badge to R.color.warning, n("kyc", "{}").icon)
        assertEquals(R.drawable.ic_tag, n("promo", "{}").icon.first); assertEquals(R.drawable.ic_forum, n("support", "{}").icon.first)
        // A mission without a mission status falls back to the bell icon.
        assertEquals(R.drawable.ic_bell, n("mission", "{}").icon.first)
    }

    @Test
    fun storeCountsReadsOncePerNotificationAndRefetchesAFailedPage() = runBlocking {
        AuthRepository.login(PREP_EMAIL, PASSWORD)
        NotificationStore.load()
        // The first page gives 6 unread and reports more pages.
        assertEquals(6, NotificationStore.unread.value); assertTrue(NotificationStore.hasMore)
        val items = NotificationStore.items.value
        NotificationStore.markRead(items.first { it.isRead })
        // Marking an item that is already read leaves the count unchanged.
        assertEquals(6, NotificationStore.unread.value)
        NotificationStore.markRead(items[0])
        // Marking an unread item lowers the count by one, both locally and on the server.
        assertEquals(5, NotificationStore.unread.value); assertEquals(5, unreadAtServer())
        // The local item is flagged read as well.
        assertTrue(NotificationStore.items.value[0].isRead)
        NotificationStore.unread.value = 0
        NotificationStore.markRead(items[1])
        // The count stays at zero rather than going negative.
        assertEquals(0, NotificationStore.unread.value)
        NotificationStore.markAllRead()
        // markAllRead clears the server count and flags every loaded item.
        assertEquals(0, unreadAtServer()); assertTrue(NotificationStore.items.value.all { it.isRead })
        // A page that failed is fetched again on the next scroll, not skipped.
        System.setProperty("lorraren.api", "http://127.0.0.1:1/api"); NotificationStore.loadMore()
        System.setProperty("lorraren.api", backend.apiUrl); NotificationStore.loadMore()
        // The retried second page brings the list to 27, with no items lost or duplicated.
        assertEquals(27, NotificationStore.items.value.size)
    }
}
