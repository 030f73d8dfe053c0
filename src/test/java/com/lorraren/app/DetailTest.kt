/*
 * Tests for the mission and order detail screens, product image loading through Coil, the
 * background cutout transform, and the formatting and JSON parsing rules those screens rely on.
 * The UI tests open screens either by tapping rows or through PushRouting.open with a mission or
 * order id, then watch the backend's request log and on-screen texts. Realtime updates are checked
 * only after the room subscription exists. The last two tests call BackgroundRemover, Format,
 * ImageUrl, FulfillmentOrder and Mission directly, without launching anything.
 */
package com.lorraren.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.LayerDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import coil.Coil
import coil.request.SuccessResult
import coil.result
import coil.size.Size
import com.lorraren.app.core.network.ApiClient
import com.lorraren.app.core.network.Json
import com.lorraren.app.core.utils.BackgroundRemover
import com.lorraren.app.core.utils.Format
import com.lorraren.app.core.utils.ImageUrl
import com.lorraren.app.design.loadProduct
import com.lorraren.app.features.fulfillment.FulfillmentOrder
import com.lorraren.app.features.fulfillment.Mission
import com.lorraren.app.features.fulfillment.MissionStatus
import com.lorraren.app.features.main.PushRouting
import com.lorraren.stubs.StandInBackend.Companion.M_AVAILABLE
import com.lorraren.stubs.StandInBackend.Companion.M_LOADED
import com.lorraren.stubs.StandInBackend.Companion.M_LOADING_MINE
import com.lorraren.stubs.StandInBackend.Companion.O_PICKED_UP
import com.lorraren.stubs.StandInBackend.Companion.O_PREPARING
import com.lorraren.stubs.StandInBackend.Companion.PREPARER_ID
import com.lorraren.stubs.StandInBackend.Companion.ROOM
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** J10 mission detail, J11 order detail, J23 product images, and the rules they rest on. */
class DetailTest : AppHarness() {
    /**
     * The tile's value is the second child of the label's parent, so tile("En cours") returns the
     * number shown beside that label.
     */
    private fun tile(label: String) =
        ((find(TextView::class.java) { it.text == label }!!.parent as ViewGroup).getChildAt(1) as TextView).text

    /**
     * Depth-first, parent before children. A hidden view drops its whole subtree, and the starting
     * view is included when it matches.
     */
    private fun <T : View> all(type: Class<T>, v: View = root()): List<T> = if (!v.isShown) emptyList() else
        listOfNotNull(type.takeIf { it.isInstance(v) }?.cast(v)) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(type, g.getChildAt(it)) } } ?: emptyList())

    /**
     * Counts exact GET lines, with the path given after /api.
     */
    private fun gets(path: String) = backend.requests.count { it == "GET /api$path" }

    @Test
    fun missionDetailStartsThenFinishesLoading() {
        launchSignedIn()
        // Waits for the tile so the board has finished loading before the row is tapped.
        waitFor("En cours 2") { tile("En cours") == "2" }
        click("MIS-2403")
        waitText("Huile vegetale 5 L")
        listOf("A charger", "Isuzu NQR · LT 907 FC", "19 unites", "3 × 7 500 FCFA", "×4", "Points de livraison",
            "Kiosque Nkem", "Non pris", "Paul Essomba a accepte la mission").forEach { assertTrue(it, shows(it)) }
        // Starting the load assigns MIS-2403 to the signed-in preparer on the backend, as the next
        // assertion checks.
        click("Commencer le chargement")
        waitToast("Chargement demarre")
        assertEquals(PREPARER_ID, backend.missions.getValue(M_AVAILABLE).preparerId)
        // The screen then offers the finish button and shows the preparer's name.
        waitText("Chargement termine"); waitText("Awa Diop")
        back()
        // The in-progress tile goes from 2 to 3 after the start.
        waitFor("En cours 3") { tile("En cours") == "3" }
        click("MIS-2403"); click("Chargement termine")
        waitToast("Le livreur va le verifier")
        // Finishing moves the mission to loaded on the backend.
        assertEquals("loaded", backend.missionStatus(M_AVAILABLE))
        back()
        // A loaded mission leaves the to-prepare list.
        waitFor("left A preparer") { !shows("MIS-2403") }
        // It appears behind the ready tile instead.
        click("Pretes"); waitText("MIS-2403")
    }

    @Test
    fun takenMissionHasNoButtonUnknownOneRetriesAndRealtimeReloads() {
        launchSignedIn()
        // Realtime reloads below depend on this subscription.
        waitFor("subscribed") { backend.subscribers(ROOM) > 0 }
        click("Entrepot"); click("MIS-2406")
        waitText("Mission prise par Kofi Mensah")
        // A mission held by another preparer offers neither the start nor the finish action.
        assertFalse(shows("Commencer le chargement") || shows("Chargement termine"))

        PushRouting.open(mapOf("missionId" to "mis-nope")); idle(400)
        click("Reessayer")
        // Exactly two GETs for the unknown id: the first open and one retry.
        waitFor("retry") { gets("/fulfillment/missions/mis-nope") == 2 }
        // After the retry also fails, the not-found text stays.
        assertTrue(shows("Mission introuvable"))

        PushRouting.open(mapOf("missionId" to M_LOADING_MINE)); waitText("Chargement termine")
        backend.reportLoadIssue(M_LOADING_MINE, "Carton abime")
        // A load issue reported over realtime updates the detail already open.
        waitText("signale : Carton abime")
        PushRouting.open(mapOf("missionId" to M_LOADED)); waitText("Chargement a verifier")
        backend.driverValidates(M_LOADED)
        // The driver's validation also appears live on the open detail.
        waitText("Chargement valide par")
    }

    @Test
    fun orderDetailFromPushShowsStatusItemsTotalAndClient() {
        launchSignedIn()
        // Routing with only an orderId opens the order detail.
        PushRouting.open(mapOf("orderId" to O_PREPARING))
        waitText("Lait en poudre 400 g")
        listOf("En preparation", "Etape 2 sur 6", "Huile vegetale 5 L", "Eau minerale 1,5 L x6", "39 200 FCFA",
            "Epicerie Tchoupe", "Rue Gallieni").forEach { assertTrue(it, shows(it)) }
        val phone = find(TextView::class.java) { it.text == "+237691223344" }!!
        val header = phone.parent.parent as ViewGroup
        // The call button is the last child of the header, two levels above the phone text.
        header.getChildAt(header.childCount - 1).performClick()
        val dial = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // The tap starts a dial intent with a tel: URI, not a direct call.
        assertEquals(Intent.ACTION_DIAL, dial.action); assertEquals("tel:+237691223344", dial.dataString)

        PushRouting.open(mapOf("orderId" to "0badc0de"))
        // An id the backend doesn't know shows the not-found text.
        waitText("Commande introuvable")
    }

    @Test
    fun productImagesLoadThroughCoilAndFallBackToTheBox() {
        launchSignedIn()
        val loader = Coil.imageLoader(activity)
        // Reads the loader's call factory through its getter by reflection and checks that image
        // requests use the same HTTP client object as the API.
        assertSame(ApiClient.http, (loader.javaClass.getMethod("getCallFactoryLazy").invoke(loader) as Lazy<*>).value)
        PushRouting.open(mapOf("orderId" to O_PICKED_UP))
        // Waits until both product images on this order have a result.
        waitFor("images") { all(ImageView::class.java).mapNotNull { it.result }.size == 2 }
        // Each image is fetched once.
        assertEquals(1, gets("/images/p3.png")); assertEquals(1, gets("/images/p5.png"))
        all(ImageView::class.java).mapNotNull { it.result as? SuccessResult }.forEach { r ->
            assertTrue(r.drawable is BitmapDrawable)
            // The cutout transformation's cache key is part of each memory cache key, so the
            // transform was applied.
            assertEquals(BackgroundRemover.Cutout.cacheKey, r.memoryCacheKey!!.extras["coil#transformation_0"])
        }
        val none = ImageView(activity); val bad = ImageView(activity)
        (root() as ViewGroup).addView(none, 100, 100); (root() as ViewGroup).addView(bad, 100, 100)
        none.loadProduct(null); bad.loadProduct("${backend.apiUrl}/images/p9.png")
        // A null URL sets the placeholder at once.
        assertTrue(none.drawable is LayerDrawable)
        // A URL the backend can't serve ends in the error placeholder.
        waitFor("error placeholder") { bad.drawable is LayerDrawable }
    }

    @Test
    fun cutoutClearsPlainBackgroundButKeepsProductAndPhotos() {
        val w = 20
        val bmp = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888)
        // A 20×20 bitmap: a red square over 5..14 on both axes, on a near-white background.
        for (x in 0 until w) for (y in 0 until w) bmp.setPixel(x, y, if (x in 5..14 && y in 5..14) Color.RED else 0xFFFAFAFA.toInt())
        // One corner gets a slightly different grey, so the background does not need to be one
        // exact colour.
        bmp.setPixel(0, 0, 0xFFF0F0F0.toInt())
        val out = runBlocking { BackgroundRemover.Cutout.transform(bmp, Size.ORIGINAL) }
        // Border pixels, including that corner, become transparent.
        assertEquals(Color.TRANSPARENT, out.getPixel(0, 0)); assertEquals(Color.TRANSPARENT, out.getPixel(19, 10))
        // The red product pixels are kept.
        assertEquals(Color.RED, out.getPixel(5, 5)); assertEquals(Color.RED, out.getPixel(10, 10))
        val photo = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888)
        // A gradient has no plain background.
        for (x in 0 until w) for (y in 0 until w) photo.setPixel(x, y, Color.rgb(x * 12, y * 12, 90))
        // For such an image the transform returns the same bitmap instance untouched.
        assertSame(photo, runBlocking { BackgroundRemover.Cutout.transform(photo, Size.ORIGINAL) })
    }

    @Test
    fun formatsUrlsAndParsingFallbacks() {
        // Amounts round to whole francs with grouped thousands: 1234567.5 becomes "1 234 568".
        assertEquals("12 500 FCFA", Format.fcfa(12500.0)); assertEquals("1 234 568 FCFA", Format.fcfa(1234567.5))
        // 0.4 rounds down to zero.
        assertEquals("0 FCFA", Format.fcfa(0.4))
        System.setProperty("lorraren.api", "http://10.0.2.2:8080/api")
        // A root-relative path is resolved against the API origin with /api dropped.
        assertEquals("http://10.0.2.2:8080/uploads/a.png", ImageUrl.fix("/uploads/a.png"))
        // A path without a leading slash gets the same result.
        assertEquals("http://10.0.2.2:8080/uploads/a.png", ImageUrl.fix("uploads/a.png"))
        // A protocol-relative URL gets https.
        assertEquals("https://cdn.example/a.png", ImageUrl.fix("//cdn.example/a.png"))
        // An absolute URL passes through unchanged.
        assertEquals("https://cdn.example/a.png", ImageUrl.fix("https://cdn.example/a.png"))

        // The order sits under "data", so the wrapper is unwrapped before parsing.
        val o = FulfillmentOrder.from(Json.parse("""{"data":{"id":"ab12-cd34-ef56","status":"PICKED_UP","clientName":"Ana",
            "soldPrice":999,"point":{"latitude":"4.05","longitude":9.7},"items":[{"productId":"p1","productPrice":2500,
            "unitPrice":1,"quantity":3,"imageUrl":"/img/p1.png"},{"productId":"p2","unitPrice":100,"totalPrice":150}]}}""")["data"])
        // The number is "TAF-" plus the first six id characters with hyphens removed, upper-cased:
        // "ab12-cd34-..." gives "AB12CD". clientName fills ownerName, and a latitude given as a
        // string still parses.
        assertEquals("TAF-AB12CD", o.number); assertEquals("Ana", o.ownerName); assertEquals(4.05, o.destLat!!, 0.0)
        // total = 2500×3 + 150 = 7650. productPrice wins over unitPrice, a line's totalPrice is
        // used as given, and soldPrice is ignored when items exist. itemCount counts lines (2),
        // not units, and upper-case PICKED_UP is recognised.
        assertEquals(7650.0, o.total, 0.0); assertEquals(2, o.itemCount); assertEquals("Recuperee", o.status.title)
        // A line without a quantity counts as 1, and unitPrice takes productPrice.
        assertEquals(1, o.items[1].quantity); assertEquals(2500.0, o.items[0].unitPrice, 0.0)
        // Item image paths are resolved the same way as above.
        assertEquals("http://10.0.2.2:8080/img/p1.png", o.items[0].imageUrl)
        // Without items, the total falls back to soldPrice.
        assertEquals(999.0, FulfillmentOrder.from(Json.parse("""{"soldPrice":999,"itemCount":4}""")).total, 0.0)

        val m = Mission.from(Json.parse("""{"id":"ab12cd34-0000","status":"ACCEPTED","preparerId":"7C9E66797425",
            "vehicleBrand":"Renault","vehicleModel":"Master","vehiclePlate":"AB-123","totalAmount":5,
            "orders":[{"orderId":"o1","totalPrice":1000,"itemCount":2,"lat":4.1},{"id":"o2","totalAmount":500,"status":"delivered"}]}"""))
        // Same rule for missions: "ab12cd34-0000" gives "MIS-AB12CD". The vehicle joins brand,
        // model and plate.
        assertEquals("MIS-AB12CD", m.number); assertEquals("Renault Master · AB-123", m.vehicle)
        // total = 1000 + 500 from the orders' totalPrice or totalAmount, and the mission's own
        // totalAmount is ignored. One order has status delivered.
        assertEquals(1500.0, m.total, 0.0); assertEquals(2, m.orderCount); assertEquals(1, m.deliveredCount)
        // A stop's id comes from orderId, or from id when orderId is absent, and "lat" fills
        // destLat.
        assertEquals("o1", m.stops[0].id); assertEquals(4.1, m.stops[0].destLat!!, 0.0)
        // Preparer ids match ignoring case and hyphens; this accepted mission with a preparer is
        // not available.
        assertTrue(m.isPreparedBy("7c9e6679-7425")); assertFalse(m.isAvailable)
        val bare = Mission.from(Json.parse("""{"id":"x","status":"weird","vehicleName":"Camion 3","totalAmount":5}"""))
        // An unknown status falls back to DRAFT, vehicleName is used when brand and model are
        // absent, and with no orders the mission's totalAmount is the total.
        assertEquals(MissionStatus.DRAFT, bare.status); assertEquals("Camion 3", bare.vehicle); assertEquals(5.0, bare.total, 0.0)
        // With no preparerId, the match fails.
        assertFalse(bare.isPreparedBy(PREPARER_ID))
    }
}
