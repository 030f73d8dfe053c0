/*
 * Maps one customer stop of a delivery run from a server JSON object into an immutable value. Most
 * fields try a preferred key first and fall back to an alternative key. Names default to "Client"
 * when absent.
 */
package com.lorraren.app.features.fulfillment

import com.lorraren.app.core.network.Json
import com.lorraren.app.features.orders.OrderStatus

/** Un arret de la mission : le client chez qui on livre. */
data class MissionStop(
    val id: String,
    val isDelivered: Boolean,
    val orderStatus: OrderStatus,
    val ownerName: String,
    val phoneNumber: String,
    val address: String,
    val destLat: Double?,
    val destLng: Double?,
    val total: Double,
    val itemCount: Int,
    val distanceFromPrevKm: Double?,
    val shopName: String = ownerName,
    val collectedAmount: Double? = null,
    val clientConfirmed: Boolean = false,
    val clientIssue: String? = null,
) {
    companion object {
        /**
         * Fallbacks chain with ?:, so a null from the first accessor moves on to the next key; for
         * example, id uses orderId only when id yields null. isDelivered is true when status
         * equals exactly "delivered" or the isDelivered flag is set. clientConfirmed checks only
         * that clientConfirmedAt is present, not its value. shopName is always passed explicitly
         * here, so its ownerName default applies only to direct construction.
         */
        fun from(j: Json) = MissionStop(
            id = j["id"].nonEmpty ?: j["orderId"].stringValue,
            isDelivered = j["status"].stringValue == "delivered" || j["isDelivered"].bool,
            orderStatus = OrderStatus.fromApi(j["orderStatus"].nonEmpty ?: j["status"].stringValue),
            ownerName = j["ownerName"].nonEmpty ?: "Client",
            phoneNumber = j["phoneNumber"].stringValue,
            address = j["address"].stringValue,
            // destLat/destLng, sinon lat/lng
            destLat = j["destLat"].coordinate ?: j["lat"].coordinate,
            destLng = j["destLng"].coordinate ?: j["lng"].coordinate,
            // totalAmount, sinon totalPrice
            total = j["totalAmount"].double ?: j["totalPrice"].doubleValue,
            // unitCount, sinon itemCount
            itemCount = j["unitCount"].int ?: j["itemCount"].intValue,
            distanceFromPrevKm = j["distanceFromPrevKm"].double,
            shopName = j["shopName"].nonEmpty ?: j["ownerName"].nonEmpty ?: "Client",
            collectedAmount = j["collectedAmount"].double,
            clientConfirmed = j["clientConfirmedAt"].nonEmpty != null,
            clientIssue = j["clientIssue"].nonEmpty,
        )
    }
}
