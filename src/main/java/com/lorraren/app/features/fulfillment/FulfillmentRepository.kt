/*
 * Wraps the fulfillment backend endpoints for order preparation, delivery, driver availability and
 * multi-order missions, turning each response envelope's data field into model objects. Each call
 * is a single ApiClient request; state changes are mostly PATCH requests whose response is ignored
 * unless updated state or a flag is read back. Order details and mission products are enriched
 * with names and images from the catalog through productInfo, which memoizes results in the shared
 * productCache for the lifetime of the object. sameId lets callers match ids written with or
 * without hyphens.
 */
package com.lorraren.app.features.fulfillment

import com.lorraren.app.core.network.ApiClient
import com.lorraren.app.core.network.Json
import com.lorraren.app.features.catalog.CatalogRepository
import com.lorraren.app.features.catalog.Product

// Ids may come hyphenated or as bare hex; compare them as bare hex,
// ignoring case.
fun sameId(a: String, b: String): Boolean =
    a.replace("-", "").equals(b.replace("-", ""), ignoreCase = true)

/** Preparation and delivery endpoints. */
object FulfillmentRepository {

    const val REALTIME_ROOM = "fulfillment:orders"

    /**
     * (name, imageUrl) by product id. Order items lacking a name or image are filled in
     * from the catalog, each product fetched once and cached here.
     */
    private val productCache = mutableMapOf<String, Pair<String, String?>>()

    // ---------- Fulfillment orders ----------

    suspend fun orders(): List<FulfillmentOrder> {
        // Requests only page 1 with size 50, so at most one page of orders is returned.
        val env = ApiClient.get("/fulfillment/orders", mapOf("page" to 1, "size" to 50))
        return env["data"].array.map { FulfillmentOrder.from(it) }
    }

    /** Order detail, each item enriched with the product name + image. */
    suspend fun order(id: String): FulfillmentOrder {
        val env = ApiClient.get("/fulfillment/orders/$id")
        val order = FulfillmentOrder.from(env["data"])
        // Items that already carry both name and image are kept; otherwise the catalog lookup
        // fills only the missing fields, and a failed lookup leaves the item unchanged.
        val enriched = order.items.map { item ->
            if (item.name != null && item.imageUrl != null) item
            else {
                val info = productInfo(item.productId)
                if (info != null) item.copy(name = item.name ?: info.first, imageUrl = item.imageUrl ?: info.second) else item
            }
        }
        // copy keeps every other field of the parsed order and swaps in the enriched items.
        return order.copy(items = enriched)
    }

    /** History for the given role. */
    suspend fun history(role: String): List<FulfillmentOrder> {
        // Same fixed first page of 50 as orders(), with the role sent as a query parameter.
        val env = ApiClient.get("/fulfillment/history", mapOf("role" to role, "page" to 1, "size" to 50))
        return env["data"].array.map { FulfillmentOrder.from(it) }
    }

    suspend fun startPreparation(id: String) {
        ApiClient.patch("/fulfillment/orders/$id/start-preparation")
    }

    suspend fun markReady(id: String) {
        ApiClient.patch("/fulfillment/orders/$id/ready")
    }

    // ---------- Deliveries (driver) ----------

    suspend fun deliveries(): List<FulfillmentOrder> {
        val env = ApiClient.get("/fulfillment/deliveries")
        return env["data"].array.map { FulfillmentOrder.from(it) }
    }

    suspend fun pickup(id: String) { ApiClient.patch("/fulfillment/orders/$id/pickup") }

    suspend fun arrive(id: String) { ApiClient.patch("/fulfillment/orders/$id/arrive") }

    suspend fun deliver(id: String) { ApiClient.patch("/fulfillment/orders/$id/deliver") }

    /**
     * Sends the position; returns the backend's "nearby" flag. Null fields (e.g. a missing
     * [orderId]) are dropped from the body.
     */
    suspend fun sendLocation(lat: Double, lng: Double, orderId: String?): Boolean {
        // filterValues drops the orderId entry when it is null, so the body then carries only the
        // coordinates.
        val body = mapOf("latitude" to lat, "longitude" to lng, "orderId" to orderId).filterValues { it != null }
        val env = ApiClient.post("/fulfillment/location", body)
        // The nearby flag is read from the top level of the response, not from data.
        return env["nearby"].bool
    }

    // ---------- Driver ----------

    suspend fun driverState(): DriverState {
        val env = ApiClient.get("/fulfillment/driver/status")
        return DriverState.from(env["data"])
    }

    suspend fun setAvailability(available: Boolean): DriverState {
        // Returns the state the server sends back after the change, so callers can use it instead
        // of calling driverState() again.
        val env = ApiClient.patch("/fulfillment/driver/availability", mapOf("available" to available))
        return DriverState.from(env["data"])
    }

    suspend fun acceptMission(id: String): Mission {
        val env = ApiClient.patch("/fulfillment/missions/$id/accept")
        return Mission.from(env["data"])
    }

    suspend fun refuseMission(id: String) { ApiClient.patch("/fulfillment/missions/$id/refuse") }

    suspend fun validateLoading(id: String) { ApiClient.patch("/fulfillment/missions/$id/validate-loading") }

    suspend fun reportLoading(id: String, message: String) {
        // The free-text report travels in the body under message.
        ApiClient.patch("/fulfillment/missions/$id/report-loading", mapOf("message" to message))
    }

    // ---------- Driver missions ----------

    suspend fun missions(role: String): List<Mission> {
        val env = ApiClient.get("/fulfillment/missions", mapOf("role" to role))
        return env["data"].array.map { Mission.from(it) }
    }

    suspend fun mission(id: String): Mission {
        val env = ApiClient.get("/fulfillment/missions/$id")
        return Mission.from(env["data"])
    }

    suspend fun missionProducts(id: String): List<ConsolidatedProduct> {
        val env = ApiClient.get("/fulfillment/missions/$id/products")
        return env["data"].array.map { p ->
            val pid = p["productId"].stringValue
            // productInfo runs for every product, even when productName is present, because the
            // image comes only from the catalog; the name prefers the payload's productName over
            // the catalog name.
            val info = productInfo(pid)
            ConsolidatedProduct(
                productId = pid,
                totalQuantity = p["totalQuantity"].intValue,
                unitPrice = p["unitPrice"].doubleValue,
                totalPrice = p["totalPrice"].doubleValue,
                name = p["productName"].nonEmpty ?: info?.first,
                imageUrl = info?.second,
            )
        }
    }

    /** Mission route, queried with the given position. */
    suspend fun missionRoute(id: String, lat: Double?, lng: Double?): List<MissionStop> {
        // lat and lng go into the query map even when null, and the stops are read from data.route
        // rather than from data itself.
        val q = mapOf("lat" to lat, "lng" to lng)
        val env = ApiClient.get("/fulfillment/missions/$id/route", q)
        return env["data"]["route"].array.map { MissionStop.from(it) }
    }

    // ---------- Mission creation / preparer ----------

    /** Creates a mission from orders + a vehicle. Returns the new mission id. */
    suspend fun createMission(orderIds: List<String>, vehicleId: String, notes: String?): String {
        val body = mutableMapOf<String, Any?>("orderIds" to orderIds, "vehicleId" to vehicleId)
        // Notes that are null, empty or only whitespace are left out of the body entirely.
        if (!notes.isNullOrBlank()) body["notes"] = notes
        val env = ApiClient.post("/fulfillment/missions", body)
        // The new mission id is read from data.id.
        return env["data"]["id"].stringValue
    }

    suspend fun startLoading(id: String) { ApiClient.patch("/fulfillment/missions/$id/start-loading") }

    suspend fun missionReady(id: String) { ApiClient.patch("/fulfillment/missions/$id/ready") }

    suspend fun preparerBoard(): List<Mission> {
        val env = ApiClient.get("/fulfillment/preparer/missions")
        return env["data"].array.map { Mission.from(it) }
    }

    suspend fun assignDriver(id: String, driverId: String) {
        ApiClient.patch("/fulfillment/missions/$id/assign-driver", mapOf("driverId" to driverId))
    }

    // ---------- En-route mission flow ----------

    suspend fun pickupMission(id: String) { ApiClient.patch("/fulfillment/missions/$id/pickup") }

    /** Returns true when this delivery completed the mission. */
    suspend fun deliverStop(mission: String, order: String): Boolean {
        val env = ApiClient.patch("/fulfillment/missions/$mission/orders/$order/deliver")
        // The completion flag is read from data.missionCompleted.
        return env["data"]["missionCompleted"].bool
    }

    suspend fun completeMission(id: String) { ApiClient.patch("/fulfillment/missions/$id/complete") }

    // ---------- Setup ----------

    suspend fun vehicles(): List<Vehicle> {
        val env = ApiClient.get("/fulfillment/vehicles")
        return env["data"].array.map { Vehicle.from(it) }
    }

    suspend fun drivers(): List<DriverAccount> {
        val env = ApiClient.get("/fulfillment/drivers")
        // The display name joins whichever of first and last name are present with a space (only
        // firstName "Ana" gives "Ana"), and falls back to the email when both are missing.
        return env["data"].array.map { d ->
            val name = listOfNotNull(d["firstName"].nonEmpty, d["lastName"].nonEmpty).joinToString(" ")
            DriverAccount(id = d["id"].stringValue, name = name.ifEmpty { d["email"].stringValue },
                phone = d["phone"].nonEmpty)
        }
    }

    // ---------- Internal ----------

    /** (name, imageUrl) for a product, cached after the first lookup. */
    private suspend fun productInfo(id: String): Pair<String, String?>? {
        // An empty id returns null without touching the cache or the catalog.
        if (id.isEmpty()) return null
        productCache[id]?.let { return it }
        // runCatching turns any catalog failure into null; since nothing is cached then, the next
        // call for the same id tries the catalog again.
        val product = runCatching { CatalogRepository.product(id) }.getOrNull() ?: return null
        val info = product.name to product.imageUrl
        // Only successful lookups are stored, so a cached entry is reused for every later order
        // item and mission product with that id.
        productCache[id] = info
        return info
    }
}
