// Stand-in for the unavailable Lorraren backend: seed data, JSON helpers, product images and a main().
package com.lorraren.stubs

import com.lorraren.stubs.StandInBackend.Account
import com.lorraren.stubs.StandInBackend.Client
import com.lorraren.stubs.StandInBackend.Mission
import com.lorraren.stubs.StandInBackend.Msg
import com.lorraren.stubs.StandInBackend.Notif
import com.lorraren.stubs.StandInBackend.Order
import com.lorraren.stubs.StandInBackend.Product
import com.lorraren.stubs.StandInBackend.Ticket
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import org.json.JSONArray
import org.json.JSONObject

internal const val DAY = 86_400_000L
private const val HOUR = 3_600_000L
private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
private val DATE = DateTimeFormatter.ISO_LOCAL_DATE.withZone(ZoneId.systemDefault())

internal fun now() = System.currentTimeMillis()
internal fun iso(ms: Long): String = ISO.format(Instant.ofEpochMilli(ms))
internal fun day(ms: Long): String = DATE.format(Instant.ofEpochMilli(ms))

/** JSON object from pairs; null values are left out (use JSONObject.NULL for an explicit null). */
internal fun obj(vararg p: Pair<String, Any?>) = JSONObject().apply {
    p.forEach { (k, v) -> if (v != null) put(k, if (v is List<*>) arr(v) else v) }
}
internal fun arr(l: List<*>) = JSONArray().apply { l.forEach { put(it) } }
internal fun JSONObject.str(k: String): String? = if (isNull(k)) null else optString(k).ifEmpty { null }

/** Hex-looking order id, distinct for each n. */
internal fun orderId(n: Int) = "%08x".format((n * 2654435761L) and 0xffffffffL)

internal val VEHICLES = listOf(
    listOf("Renault", "Master", "LT 482 AB"),
    listOf("Toyota", "Dyna", "CE 119 KD"),
    listOf("Isuzu", "NQR", "LT 907 FC"),
)
private val DRIVERS = listOf("Moussa Ndiaye", "Jean Kamga", "Paul Essomba")
internal val CLIENTS = listOf(
    Client("Boutique Mama Ngono", "+237670112233", "Marche Central, Douala", 4.0483, 9.7043),
    Client("Epicerie Tchoupe", "+237691223344", "Rue Gallieni, Bonanjo, Douala", 4.0435, 9.6900),
    Client("Alimentation Fotso", "+237652334455", "Carrefour Ndokoti, Douala", 4.0456, 9.7369),
    Client("Superette Bell", "+237675445566", "Boulevard de la Liberte, Akwa, Douala", 4.0511, 9.7004),
    Client("Kiosque Nkem", "+237699556677", "Rond-point Deido, Douala", 4.0621, 9.7090),
)
/** Preparer action on a mission -> (status it starts from, status it leads to). */
internal val MISSION_MOVES = mapOf("start-loading" to ("accepted" to "loading"), "ready" to ("loading" to "loaded"))
/** Order action -> (statuses it may start from, status it leads to). */
internal val ORDER_MOVES = mapOf(
    "start-preparation" to (setOf("pending") to "preparing"),
    "ready" to (setOf("preparing") to "ready"),
    "pickup" to (setOf("ready") to "picked_up"),
    "arrive" to (setOf("picked_up") to "delivering"),
    "deliver" to (setOf("picked_up", "delivering") to "delivered"),
)

internal fun StandInBackend.seed(t: Long) = with(StandInBackend) {
    accounts += listOf(
        Account(PREPARER_ID, PREP_EMAIL, PREP_PHONE, "Awa", "Diop", "Rue Joss, Akwa, Douala", null),
        Account(OTHER_PREPARER_ID, OTHER_EMAIL, "+237677001122", "Kofi", "Mensah", "Bonaberi, Douala", null),
        Account(OTP_USER_ID, OTP_EMAIL, OTP_PHONE, "Boris", "Ekane", "Bonapriso, Douala", "otp_required"),
        Account(UNVERIFIED_USER_ID, UNVERIFIED_EMAIL, "+237699900011", "Clarisse", "Ngo", "Bastos, Yaounde", "email_not_verified"),
    )
    listOf(
        Product("p1", "Riz parfume 25 kg", 18500.0, 25.0, 0xE53935, false),
        Product("p2", "Huile vegetale 5 L", 7500.0, 4.6, 0xFB8C00, true),
        Product("p3", "Sucre en morceaux 1 kg", 1200.0, 1.0, 0x1E88E5, false),
        Product("p4", "Lait en poudre 400 g", 3200.0, 0.4, 0x43A047, true),
        Product("p5", "Savon de Marseille x4", 2000.0, 0.8, 0x8E24AA, false),
        Product("p6", "Eau minerale 1,5 L x6", 3000.0, 9.0, 0x00ACC1, true),
    ).forEach { products[it.id] = it }
    val p = products.values.toList()
    fun order(id: String, n: Int, status: String, at: Long) = Order(id, status, CLIENTS[n % CLIENTS.size],
        (0 until 2 + n % 2).map { i -> p[(n + 2 * i) % p.size] to 1 + (n + i) % 4 }, at).also { orders[it.id] = it }

    val specs = listOf(M_DRAFT to "draft", M_OFFERED to "offered", M_AVAILABLE to "accepted",
        M_ACCEPTED_MINE to "accepted", M_LOADING_MINE to "loading", M_LOADING_OTHER to "loading", M_LOADED to "loaded",
        M_READY to "ready", M_IN_TRANSIT to "in_transit", M_SETTLEMENT to "settlement", M_COMPLETED to "completed",
        M_CANCELLED to "cancelled")
    val mine = setOf(M_ACCEPTED_MINE, M_LOADING_MINE, M_LOADED, M_READY, M_IN_TRANSIT, M_SETTLEMENT, M_COMPLETED)
    var n = 0
    specs.forEachIndexed { i, (id, status) ->
        val at = t - (specs.size - i) * HOUR
        val os = (0..i % 3).map { j ->
            n++
            order(orderId(n), n, when (status) {
                "in_transit" -> if (j == 0) "delivered" else "delivering"
                "settlement", "completed" -> "delivered"
                "cancelled" -> "cancelled"
                else -> "ready"
            }, at - HOUR)
        }
        val preparer = when (id) { in mine -> PREPARER_ID; M_LOADING_OTHER -> OTHER_PREPARER_ID; else -> null }
        missions[id] = Mission(id, "MIS-%04d".format(2401 + i), status, preparer,
            DRIVERS[i % 3].takeIf { status != "draft" }, i % 3, os, at, if (status == "offered") t else at + HOUR / 3)
    }
    order(O_PENDING, 30, "pending", t - HOUR / 3)
    order(O_PREPARING, 31, "preparing", t - HOUR)
    order(O_PICKED_UP, 32, "picked_up", t - 2 * HOUR)
    order(O_PROBLEMATIC, 33, "problematic", t - 3 * HOUR)

    // 27 notifications of the preparer: 5 today, 5 yesterday, the rest older; the 6 newest unread.
    val today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    val myMissions = listOf(M_READY, M_LOADED, M_LOADING_MINE)
    val myOrders = listOf(O_PENDING, O_PREPARING, O_PROBLEMATIC)
    for (i in 0 until 27) {
        val at = when { i < 5 -> maxOf(today, t - i * 60_000L); i < 10 -> today - 6 * HOUR - i * 600_000L
            else -> today - (i - 8) * DAY - 3 * HOUR }
        fun add(type: String, title: String, body: String, data: JSONObject) {
            notifications += Notif("n${i + 1}", PREPARER_ID, type, title, body, data, at, i >= 6)
        }
        val m = myMissions[i % 3]
        val o = myOrders[i % 3]
        when (i % 4) {
            0 -> add("mission", "Mission prete", "La mission ${missions.getValue(m).ref} est prete au depart.",
                obj("orderId" to m, "status" to "MISSION_READY"))
            1 -> add("order", "Commande a preparer", "La commande TAF-${o.take(6).uppercase()} attend sa preparation.",
                obj("orderId" to o))
            2 -> add("support", "Reponse du support", "Le support a repondu a votre demande.",
                obj("ticketId" to TICKET_OPEN))
            else -> add("kyc", "Verification d'identite", "Envoyez une photo de votre piece d'identite.", JSONObject())
        }
    }

    tickets += Ticket(TICKET_OPEN, PREPARER_ID, "Carton manquant sur MIS-2408", "order",
        "open", t - 2 * DAY).apply {
        messages += Msg("msg-1", "Bonjour, il manque un carton d'huile dans la mission MIS-2408.",
            false, "Awa Diop", t - 2 * DAY, true)
        messages += Msg("msg-2", "Bonjour Awa, nous verifions avec l'entrepot et revenons vers vous.",
            true, "Support Lorraren", t - DAY, false)
    }
    tickets += Ticket(TICKET_CLOSED, PREPARER_ID, "Changement de numero", "account",
        "closed", t - 10 * DAY).apply {
        messages += Msg("msg-3", "Bonjour, je voudrais changer mon numero de telephone.",
            false, "Awa Diop", t - 10 * DAY, true)
        messages += Msg("msg-4", "C'est fait, votre numero est a jour.", true, "Support Lorraren",
            t - 9 * DAY, true)
    }
}

/** PNG of a coloured box (with a lighter label band) on a plain white background. */
internal fun productPng(color: Int, size: Int = 160): ByteArray {
    val raw = ByteArrayOutputStream()
    val lo = size / 5
    val hi = size - lo
    for (y in 0 until size) {
        raw.write(0)
        for (x in 0 until size) {
            val inside = x in lo until hi && y in lo until hi
            val c = when {
                inside && y in size * 9 / 20 until size * 11 / 20 -> ((color and 0xfefefe) shr 1) + 0x7f7f7f
                inside -> color
                else -> 0xffffff
            }
            raw.write((c shr 16) and 255); raw.write((c shr 8) and 255); raw.write(c and 255)
        }
    }
    val out = ByteArrayOutputStream()
    val d = DataOutputStream(out)
    d.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
    fun chunk(type: String, data: ByteArray) {
        val td = type.toByteArray() + data
        d.writeInt(data.size); d.write(td); d.writeInt(CRC32().apply { update(td) }.value.toInt())
    }
    chunk("IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(byteArrayOf(8, 2, 0, 0, 0)).array())
    chunk("IDAT", ByteArrayOutputStream().also { DeflaterOutputStream(it).use { z -> raw.writeTo(z) } }.toByteArray())
    chunk("IEND", ByteArray(0))
    return out.toByteArray()
}

/** Runs the stand-in on its own (optional port argument), prints its URLs and blocks. */
object StandInMain {
    @JvmStatic
    fun main(args: Array<String>) {
        val b = StandInBackend().start(args.firstOrNull()?.toIntOrNull() ?: 0)
        println("Stand-in backend running\n  -Dlorraren.api=${b.apiUrl}\n  -Dlorraren.ws=${b.wsUrl}")
        println("  login ${StandInBackend.PREP_EMAIL} / ${StandInBackend.PASSWORD}")
        Thread.currentThread().join()
    }
}
