/*
 * Maps one fulfillment order from JSON, accepting alternate field names and deriving totals from
 * line items when they exist. The computed properties give a short display number and tell whether
 * a destination is known.
 */
package com.lorraren.app.features.fulfillment

import com.lorraren.app.core.network.Json
import com.lorraren.app.features.orders.OrderStatus
import java.util.Date

data class FulfillmentOrder(
    val id: String,
    val status: OrderStatus,
    val rawStatus: String,
    val ownerName: String,
    val phoneNumber: String,
    val address: String,
    val email: String?,
    val deliveryDate: String?,
    val createdAt: Date,
    val total: Double,
    val itemCount: Int,
    val destLat: Double?,
    val destLng: Double?,
    val driverLat: Double?,
    val driverLng: Double?,
    val isLockedByOther: Boolean,
    val items: List<OrderLineItem>,
) {
    /**
     * Strips hyphens, keeps the first six characters and upper-cases them: id "ab12-cd34-ef" gives
     * "TAF-AB12CD".
     */
    val number: String get() = "TAF-${id.replace("-", "").take(6).uppercase()}"
    val hasDestination: Boolean get() = destLat != null && destLng != null

    companion object {
        fun from(j: Json): FulfillmentOrder {
            val raw = j["status"].stringValue
            // Items are parsed first because total and itemCount depend on them: with items
            // present, total is the sum of lineTotal (3.5 + 2.0 gives 5.5) and itemCount is the
            // list size; with none, both come from soldPrice and itemCount.
            val rawItems = j["items"].array.map { OrderLineItem.from(it) }
            // Missing values fall back: owner name to clientName then "Client", createdAt to the
            // current time, and destination coordinates to the nested point object.
            return FulfillmentOrder(
                id = j["id"].stringValue,
                status = OrderStatus.fromApi(raw),
                rawStatus = raw,
                ownerName = j["ownerName"].nonEmpty ?: j["clientName"].nonEmpty ?: "Client",
                phoneNumber = j["phoneNumber"].nonEmpty ?: j["clientPhone"].stringValue,
                address = j["address"].stringValue,
                email = j["email"].nonEmpty,
                deliveryDate = j["deliveryDate"].nonEmpty,
                createdAt = j["createdAt"].date ?: Date(),
                total = if (rawItems.isEmpty()) j["soldPrice"].doubleValue else rawItems.fold(0.0) { acc, it -> acc + it.lineTotal },
                itemCount = if (rawItems.isEmpty()) j["itemCount"].intValue else rawItems.size,
                destLat = j["destLat"].coordinate ?: j["point"]["latitude"].coordinate,
                destLng = j["destLng"].coordinate ?: j["point"]["longitude"].coordinate,
                driverLat = j["driverLat"].coordinate,
                driverLng = j["driverLng"].coordinate,
                isLockedByOther = j["isLockedByOther"].bool,
                items = rawItems,
            )
        }
    }
}
