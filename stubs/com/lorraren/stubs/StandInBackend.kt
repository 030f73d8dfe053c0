// Stand-in for the unavailable Lorraren backend (REST API and realtime server), for tests and local runs only.
package com.lorraren.stubs

import kotlin.random.Random
import java.util.UUID
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject

/**
 * In-memory backend on MockWebServer: every route the app calls under /api, product images,
 * uploads and a WebSocket at /ws. The control methods play the drivers, admins and clients.
 */
class StandInBackend {
    companion object {
        const val PASSWORD = "secret123"
        const val PREPARER_ID = "7c9e6679-7425-40de-944b-e07fc1f90ae7"
        const val PREP_EMAIL = "prep@lorraren.test"
        const val PREP_PHONE = "+237612345678"
        const val OTHER_PREPARER_ID = "1b4e28ba-2fa1-41d2-883f-0016d3cca427"
        const val OTHER_EMAIL = "kofi@lorraren.test"
        const val OTP_USER_ID = "4a7d1ed4-14d1-4b2e-9c1b-2f4d5e6a7b80"
        const val OTP_EMAIL = "otp@lorraren.test"
        const val OTP_PHONE = "+237655501234"
        const val UNVERIFIED_USER_ID = "9b2c3d4e-5f60-4718-8293-a4b5c6d7e8f9"
        const val UNVERIFIED_EMAIL = "new@lorraren.test"
        const val ROOM = "fulfillment:orders"

        const val M_DRAFT = "mis-draft"
        const val M_OFFERED = "mis-offered"
        const val M_AVAILABLE = "mis-available"
        const val M_ACCEPTED_MINE = "mis-accepted-mine"
        const val M_LOADING_MINE = "mis-loading-mine"
        const val M_LOADING_OTHER = "mis-loading-other"
        const val M_LOADED = "mis-loaded"
        const val M_READY = "mis-ready"
        const val M_IN_TRANSIT = "mis-in-transit"
        const val M_SETTLEMENT = "mis-settlement"
        const val M_COMPLETED = "mis-completed"
        const val M_CANCELLED = "mis-cancelled"

        const val O_PENDING = "4b1e07a2"
        const val O_PREPARING = "5c2f18b3"
        const val O_PICKED_UP = "6d3029c4"
        const val O_PROBLEMATIC = "7e413ad5"

        const val TICKET_OPEN = "tk-1"
        const val TICKET_CLOSED = "tk-2"
    }

    internal class Account(val id: String, val email: String, var phone: String, var firstName: String,
        var lastName: String, var address: String, var pending: String?, val password: String = PASSWORD) {
        var kyc: String? = null; var kycUrl: String? = null; var kycType: String? = null
        var kycAt: Long? = null; var kycReason: String? = null
        val name get() = "$firstName $lastName".trim()
    }
    /** [bare]: order lines omit its name and image (the app asks the catalog). */
    internal class Product(val id: String, val name: String, val price: Double, val kg: Double, val color: Int, val bare: Boolean)
    internal class Client(val name: String, val phone: String, val address: String, val lat: Double, val lng: Double)
    internal class Order(val id: String, var status: String, val client: Client, val items: List<Pair<Product, Int>>, val at: Long) {
        val total get() = items.sumOf { it.first.price * it.second }
    }
    internal class Mission(val id: String, val ref: String, var status: String, var preparerId: String?,
        val driver: String?, val vehicle: Int, val orders: List<Order>, val at: Long, var updatedAt: Long) {
        var loadIssue: String? = null
    }
    internal class Notif(val id: String, val userId: String, val type: String, val title: String, val body: String,
        val data: JSONObject, val at: Long, var read: Boolean)
    internal class Msg(val id: String, val text: String, val admin: Boolean, val sender: String, val at: Long, var read: Boolean)
    internal class Ticket(val id: String, val userId: String, val subject: String, val category: String,
        var status: String, val at: Long) { val messages = mutableListOf<Msg>() }

    private val server = MockWebServer()
    internal val accounts = mutableListOf<Account>()
    internal val products = linkedMapOf<String, Product>()
    internal val orders = linkedMapOf<String, Order>()
    internal val missions = linkedMapOf<String, Mission>()
    internal val notifications = mutableListOf<Notif>()
    internal val tickets = mutableListOf<Ticket>()
    private val access = mutableMapOf<String, String>()
    private val refreshTokens = mutableMapOf<String, String>()
    private val otps = mutableMapOf<String, String>()
    private val files = mutableMapOf<String, Pair<String, ByteArray>>()
    private val sockets = mutableMapOf<WebSocket, MutableSet<String>>()
    private val log = mutableListOf<String>()
    private val tracking = mutableListOf<String>()
    private val beats = mutableListOf<String>()
    private val fcm = mutableMapOf<String, String>()
    private val forgot = mutableListOf<String>()

    var adminOnline = false; private set
    var refreshCount = 0; private set

    init { seed(System.currentTimeMillis()) }

    /** For -Dlorraren.api (AppConfig.apiBaseUrl); no trailing slash. */
    val apiUrl: String get() = server.url("/api").toString().trimEnd('/')
    /** For -Dlorraren.ws (AppConfig.webSocketUrl). */
    val wsUrl: String get() = server.url("/ws").toString().replaceFirst("http", "ws")

    val requests: List<String> get() = synchronized(this) { log.toList() }
    val trackingLogs: List<String> get() = synchronized(this) { tracking.toList() }
    val heartbeats: List<String> get() = synchronized(this) { beats.toList() }
    val fcmTokens: Map<String, String> get() = synchronized(this) { fcm.toMap() }
    val forgotEmails: List<String> get() = synchronized(this) { forgot.toList() }
    val openSockets: Int get() = synchronized(this) { sockets.size }

    fun start(port: Int = 0): StandInBackend = apply {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = synchronized(this@StandInBackend) { handle(request) }
        }
        server.start(port)
    }

    fun shutdown() {
        synchronized(this) { sockets.keys.toList() }.forEach { it.close(1001, "shutdown") }
        server.shutdown()
    }

    @Synchronized fun lastOtp(identifier: String): String? = otps[identifier]
    @Synchronized fun expireAccessTokens() = access.clear()
    @Synchronized fun subscribers(room: String): Int = sockets.values.count { room in it }
    @Synchronized fun missionStatus(id: String): String? = missions[id]?.status
    @Synchronized fun orderStatus(id: String): String? = orders[id]?.status
    @Synchronized fun orderIds(missionId: String): List<String> = missions.getValue(missionId).orders.map { it.id }

    /** Sends {"type","data"} to every open socket, or only to those subscribed to [room]. */
    @Synchronized fun broadcast(type: String, data: JSONObject, room: String? = null) {
        val frame = obj("type" to type, "data" to data).toString()
        sockets.filter { room == null || room in it.value }.keys.forEach { it.send(frame) }
    }

    /** The driver accepts an offered mission: it becomes available to preparers. */
    @Synchronized fun driverAccepts(missionId: String) = move(missionId, "offered", "accepted", "mission_available")

    /** The driver validates a finished load. */
    @Synchronized fun driverValidates(missionId: String) = move(missionId, "loaded", "ready", "status_changed")

    /** The driver reports a problem with the load; a loaded mission goes back to loading. */
    @Synchronized fun reportLoadIssue(missionId: String, text: String) {
        val m = missions.getValue(missionId)
        m.loadIssue = text
        if (m.status == "loaded") m.status = "loading"
        changed(m, "load_issue")
    }

    /** A client places a new order; returns its id. */
    @Synchronized fun createOrder(): String {
        val n = orders.size + 1
        val id = orderId(1000 + n)
        val p = products.values.toList()
        orders[id] = Order(id, "pending", CLIENTS[n % CLIENTS.size], listOf(p[n % p.size] to 2, p[(n + 3) % p.size] to 1),
            System.currentTimeMillis())
        broadcast("order_created", obj("orderId" to id, "status" to "pending"), ROOM)
        return id
    }

    @Synchronized fun setAdminOnline(online: Boolean) {
        adminOnline = online
        broadcast("presence.admin_status", obj("online" to online))
    }

    /** KYC review by the back office (null, "submitted", "approved", "rejected"). */
    @Synchronized fun setKycStatus(status: String?, reason: String? = null, userId: String = PREPARER_ID) {
        val a = accounts.first { it.id == userId }
        a.kyc = status; a.kycReason = reason
    }

    private fun move(id: String, from: String, to: String, reason: String) {
        val m = missions.getValue(id)
        check(m.status == from) { "mission $id is ${m.status}, not $from" }
        m.status = to
        changed(m, reason)
    }

    private fun changed(m: Mission, reason: String) {
        m.updatedAt = System.currentTimeMillis()
        broadcast("mission_update", obj("missionId" to m.id, "status" to m.status, "reason" to reason), ROOM)
    }

    // ---------- HTTP ----------

    private fun handle(r: RecordedRequest): MockResponse {
        val method = r.method ?: "GET"
        log += "$method ${r.path}"
        val url = r.requestUrl!!
        if (url.encodedPath == "/ws") return socket(r)
        if (!url.encodedPath.startsWith("/api/")) return err(404, "not_found")
        val segs = url.encodedPath.removePrefix("/api/").trim('/').split('/')
        fun at(m: String, pattern: String): List<String>? {
            val a = pattern.split('/')
            if (m != method || a.size != segs.size) return null
            if (a.indices.any { a[it] != "*" && a[it] != segs[it] }) return null
            return a.indices.filter { a[it] == "*" }.map { segs[it] }
        }
        fun <T> paged(all: List<T>, sizeKey: String, f: (T) -> JSONObject): MockResponse {
            val page = url.queryParameter("page")?.toIntOrNull() ?: 1
            val n = url.queryParameter(sizeKey)?.toIntOrNull() ?: 20
            return json(obj("data" to all.drop((page - 1) * n).take(n).map(f), "hasMore" to (page * n < all.size)))
        }
        val multipart = r.getHeader("Content-Type").orEmpty().startsWith("multipart/")
        val text = if (multipart) "" else r.body.readUtf8()
        val b = runCatching { JSONObject(text) }.getOrElse { JSONObject() }

        at("POST", "login")?.let { return login(b) }
        at("POST", "session/refresh")?.let {
            refreshCount++
            val uid = refreshTokens.remove(b.str("refreshToken").orEmpty()) ?: return err(401, "invalid_refresh_token")
            return json(issue(uid))
        }
        at("PATCH", "session/logout")?.let {
            refreshTokens.remove(b.str("refreshToken").orEmpty())?.let { uid -> access.values.removeAll { it == uid } }
            return ok()
        }
        at("POST", "otp/send")?.let {
            newOtp(b.str("phone") ?: b.str("email") ?: return err(422, "identifier_required"))
            return ok()
        }
        at("POST", "otp/verify")?.let {
            val id = b.str("phone") ?: b.str("email") ?: return err(422, "identifier_required")
            if (otps[id] == null || otps[id] != b.str("code")) return err(422, "invalid_code")
            accounts.filter { it.phone == id || it.email.equals(id, true) }.forEach { it.pending = null }
            return json(obj("verified" to true))
        }
        at("POST", "password/forgot")?.let { forgot += b.str("email").orEmpty(); return ok() }
        at("POST", "tracking/logs")?.let { tracking += text; return ok() }
        at("GET", "images/*")?.let { (f) ->
            val p = products[f.removeSuffix(".png")] ?: return err(404, "not_found")
            return MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(productPng(p.color)))
        }
        at("GET", "files/*")?.let { (f) ->
            val (type, bytes) = files[f] ?: return err(404, "not_found")
            return MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(bytes))
        }
        at("GET", "market/product/*/view")?.let { (id) ->
            val p = products[id] ?: return err(404, "product_not_found")
            return data(obj("id" to p.id, "name" to p.name, "imageUrl" to image(p)))
        }

        val me = bearer(r) ?: return err(401, "unauthorized")
        at("GET", "profile")?.let { return data(profile(me)) }
        at("PATCH", "profile")?.let {
            if (accounts.any { it !== me && it.phone == b.str("phone") }) return err(409, "phone_already_used")
            if (b.has("firstName")) me.firstName = b.optString("firstName")
            if (b.has("lastName")) me.lastName = b.optString("lastName")
            if (b.has("phone")) me.phone = b.optString("phone")
            if (b.has("address")) me.address = b.optString("address")
            return data(profile(me))
        }
        at("POST", "uploads")?.let { return upload(r) }
        at("GET", "kyc/status")?.let { return data(kyc(me)) }
        at("POST", "kyc/submit")?.let {
            val doc = b.str("documentUrl") ?: return err(422, "documentUrl_required")
            if (me.kyc == "submitted" || me.kyc == "approved") return err(409, "kyc_already_${me.kyc}")
            me.kyc = "submitted"; me.kycUrl = doc; me.kycType = b.str("documentType"); me.kycAt = now(); me.kycReason = null
            return data(kyc(me))
        }

        at("GET", "fulfillment/preparer/missions")?.let { return data(missions.values.map(::missionJson)) }
        at("GET", "fulfillment/missions/*")?.let { (id) ->
            return data(missionJson(missions[id] ?: return err(404, "mission_not_found")))
        }
        at("GET", "fulfillment/missions/*/products")?.let { (id) ->
            val m = missions[id] ?: return err(404, "mission_not_found")
            return data(m.orders.flatMap { it.items }.groupBy { it.first }.map { (p, l) ->
                val q = l.sumOf { it.second }
                obj("productId" to p.id, "productName" to p.name.takeUnless { p.bare }, "totalQuantity" to q,
                    "unitPrice" to p.price, "totalPrice" to q * p.price)
            })
        }
        at("PATCH", "fulfillment/missions/*/*")?.let { (id, action) ->
            val (from, to) = MISSION_MOVES[action] ?: return err(404, "not_found")
            val m = missions[id] ?: return err(404, "mission_not_found")
            if (m.preparerId != null && m.preparerId != me.id) return err(409, "mission_taken")
            if (m.status != from) return err(409, "invalid_status")
            m.status = to; m.preparerId = me.id; m.loadIssue = null
            changed(m, "status_changed")
            return data(missionJson(m))
        }
        at("GET", "fulfillment/orders")?.let { return paged(orders.values.sortedByDescending { it.at }, "size", ::orderJson) }
        at("GET", "fulfillment/orders/*")?.let { (id) ->
            return data(orderJson(orders[id] ?: return err(404, "order_not_found")))
        }
        at("PATCH", "fulfillment/orders/*/*")?.let { (id, action) ->
            val (from, to) = ORDER_MOVES[action] ?: return err(404, "not_found")
            val o = orders[id] ?: return err(404, "order_not_found")
            if (o.status !in from) return err(409, "invalid_status")
            o.status = to
            broadcast("order_update", obj("orderId" to o.id, "status" to o.status), ROOM)
            return data(orderJson(o))
        }

        val mine = notifications.filter { it.userId == me.id }
        at("GET", "notifications")?.let {
            return paged(mine.sortedByDescending { it.at }, "limit") {
                obj("id" to it.id, "title" to it.title, "body" to it.body, "type" to it.type, "isRead" to it.read,
                    "createdAt" to iso(it.at), "data" to it.data)
            }
        }
        at("GET", "notifications/unread-count")?.let { return json(obj("count" to mine.count { !it.read })) }
        at("PATCH", "notifications/read-all")?.let { mine.forEach { it.read = true }; return ok() }
        at("PATCH", "notifications/*/read")?.let { (id) ->
            (mine.firstOrNull { it.id == id } ?: return err(404, "notification_not_found")).read = true
            return ok()
        }
        at("POST", "notifications/fcm-token")?.let {
            fcm[me.id] = b.str("token") ?: return err(422, "token_required")
            return ok()
        }

        at("GET", "support/tickets")?.let {
            return data(tickets.filter { it.userId == me.id }.sortedByDescending { it.messages.last().at }.map(::ticketJson))
        }
        at("POST", "support/tickets")?.let {
            val subject = b.str("subject") ?: return err(422, "subject_required")
            val message = b.str("message") ?: return err(422, "message_required")
            val t = Ticket("tk-${tickets.size + 1}", me.id, subject, b.str("category") ?: "other", "open", now())
            t.messages += Msg("msg-${UUID.randomUUID()}", message, false, me.name, now(), true)
            tickets += t
            return json(obj("data" to obj("id" to t.id)), 201)
        }
        at("GET", "support/tickets/*")?.let { (id) ->
            val t = tickets.firstOrNull { it.id == id && it.userId == me.id } ?: return err(404, "ticket_not_found")
            val out = ticketJson(t).put("messages", arr(t.messages.map { m ->
                obj("id" to m.id, "message" to m.text, "senderType" to if (m.admin) "admin" else "user",
                    "isMine" to !m.admin, "senderName" to m.sender, "createdAt" to iso(m.at))
            }))
            t.messages.forEach { it.read = true }
            return data(out)
        }
        at("POST", "support/tickets/*/messages")?.let { (id) ->
            val t = tickets.firstOrNull { it.id == id && it.userId == me.id } ?: return err(404, "ticket_not_found")
            if (t.status == "closed") return err(409, "ticket_closed")
            val m = Msg("msg-${UUID.randomUUID()}", b.str("message") ?: return err(422, "message_required"), false,
                me.name, now(), true)
            t.messages += m
            return json(obj("data" to obj("id" to m.id, "message" to m.text, "createdAt" to iso(m.at))), 201)
        }
        at("GET", "support/admin/presence")?.let { return json(obj("adminOnline" to adminOnline)) }
        at("POST", "support/heartbeat")?.let { beats += me.id; return ok() }
        return err(404, "not_found")
    }

    private fun login(b: JSONObject): MockResponse {
        val u = b.str("username").orEmpty().trim()
        val a = accounts.firstOrNull { it.email.equals(u, true) || it.phone == u } ?: return err(401, "invalid_credentials")
        if (a.password != b.str("password")) return err(401, "invalid_credentials")
        return when (a.pending) {
            "otp_required" -> { newOtp(a.phone); err(403, "otp_required", "phone" to a.phone) }
            "email_not_verified" -> { newOtp(a.email); err(403, "email_not_verified", "email" to a.email) }
            else -> json(issue(a.id).put("userType", "order_filler"))
        }
    }

    private fun issue(uid: String): JSONObject {
        val t = "at-${UUID.randomUUID()}"
        val rt = "rt-${UUID.randomUUID()}"
        access[t] = uid; refreshTokens[rt] = uid
        return obj("token" to t, "refreshToken" to rt)
    }

    private fun newOtp(id: String) { otps[id] = "%06d".format(Random.nextInt(1_000_000)) }

    private fun bearer(r: RecordedRequest): Account? {
        val uid = access[r.getHeader("Authorization")?.removePrefix("Bearer ") ?: return null] ?: return null
        return accounts.first { it.id == uid }
    }

    private fun upload(r: RecordedRequest): MockResponse {
        val boundary = r.getHeader("Content-Type").orEmpty().substringAfter("boundary=", "").trim('"')
        MultipartReader(r.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = part.headers["Content-Disposition"].orEmpty().substringAfter("filename=\"", "").substringBefore('"')
                if (name.isEmpty()) continue
                val key = "${files.size + 1}-" + name.replace(Regex("[^A-Za-z0-9._-]"), "_")
                files[key] = (part.headers["Content-Type"] ?: "application/octet-stream") to part.body.readByteArray()
                val url = server.url("/api/files/$key").toString()
                return json(obj("data" to obj("url" to url), "url" to url), 201)
            }
        }
        return err(422, "file_required")
    }

    private fun socket(r: RecordedRequest): MockResponse {
        bearer(r) ?: return err(401, "unauthorized")
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                synchronized(this@StandInBackend) { sockets[webSocket] = mutableSetOf() }
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                val j = runCatching { JSONObject(text) }.getOrNull() ?: return
                synchronized(this@StandInBackend) {
                    val rooms = sockets[webSocket] ?: return
                    val room = j.str("room") ?: return
                    when (j.str("action")) { "subscribe" -> rooms += room; "unsubscribe" -> rooms -= room }
                }
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                synchronized(this@StandInBackend) { sockets.remove(webSocket) }
                webSocket.close(1000, null)
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                synchronized(this@StandInBackend) { sockets.remove(webSocket) }
            }
        })
    }

    // ---------- JSON ----------

    private fun profile(a: Account) = obj("id" to a.id, "email" to a.email, "firstName" to a.firstName,
        "lastName" to a.lastName, "phone" to a.phone, "address" to a.address, "profilePhoto" to JSONObject.NULL,
        "kycStatus" to (a.kyc ?: JSONObject.NULL), "userType" to "order_filler")

    private fun kyc(a: Account) = obj("status" to (a.kyc ?: JSONObject.NULL), "documentType" to a.kycType,
        "documentUrl" to a.kycUrl, "submittedAt" to a.kycAt?.let(::iso), "rejectionReason" to a.kycReason)

    private fun image(p: Product) = "/api/images/${p.id}.png"

    private fun orderJson(o: Order) = obj("id" to o.id, "status" to o.status, "ownerName" to o.client.name,
        "phoneNumber" to o.client.phone, "address" to o.client.address, "destLat" to o.client.lat,
        "destLng" to o.client.lng, "deliveryDate" to day(o.at + DAY), "createdAt" to iso(o.at),
        "soldPrice" to o.total, "itemCount" to o.items.size,
        "items" to o.items.mapIndexed { i, (p, q) ->
            obj("id" to "${o.id}-${i + 1}", "productId" to p.id, "quantity" to q, "productPrice" to p.price,
                "productName" to p.name.takeUnless { p.bare },
                "productImage" to image(p).takeUnless { p.bare })
        })

    private fun missionJson(m: Mission): JSONObject {
        val (brand, model, plate) = VEHICLES[m.vehicle]
        val lines = m.orders.flatMap { it.items }
        return obj("id" to m.id, "reference" to m.ref, "status" to m.status, "preparerId" to m.preparerId,
            "preparerName" to accounts.firstOrNull { it.id == m.preparerId }?.name,
            "driverName" to m.driver, "vehicleBrand" to brand, "vehicleModel" to model, "vehiclePlate" to plate,
            "orderCount" to m.orders.size, "unitCount" to lines.sumOf { it.second },
            "totalAmount" to m.orders.sumOf { it.total }, "totalWeightKg" to lines.sumOf { it.first.kg * it.second },
            "totalVolumeM3" to lines.sumOf { it.second } * 0.02, "deliveryDate" to day(m.at + DAY),
            "createdAt" to iso(m.at), "updatedAt" to iso(m.updatedAt), "loadIssue" to m.loadIssue,
            "orders" to m.orders.mapIndexed { i, o ->
                obj("id" to o.id, "status" to o.status, "ownerName" to o.client.name,
                    "phoneNumber" to o.client.phone, "address" to o.client.address, "destLat" to o.client.lat,
                    "destLng" to o.client.lng, "totalAmount" to o.total, "unitCount" to o.items.sumOf { it.second },
                    "distanceFromPrevKm" to 2.4 + i * 1.7)
            })
    }

    private fun ticketJson(t: Ticket) = obj("id" to t.id, "subject" to t.subject, "category" to t.category,
        "status" to t.status, "lastMessage" to t.messages.last().text, "lastMessageAt" to iso(t.messages.last().at),
        "createdAt" to iso(t.at), "unreadCount" to t.messages.count { it.admin && !it.read })

    private fun data(d: Any) = json(obj("data" to d))
    private fun ok() = json(obj("success" to true))
    private fun err(code: Int, message: String, vararg extra: Pair<String, Any?>) =
        json(obj("error" to obj("message" to message, *extra)), code)
    private fun json(o: JSONObject, code: Int = 200) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(o.toString())
}
