/*
 * Models one in-app notification read from a Json object, with a mission link derived from its
 * status and an icon derived from its type. from builds instances, taking ids and status from the
 * nested "data" object, and missionId and icon are recomputed from the stored fields on each
 * access.
 */
package com.lorraren.app.features.notifications

import com.lorraren.app.R
import com.lorraren.app.core.network.Json
import java.util.Date

data class AppNotification(
    val id: String,
    val title: String,
    val body: String,
    val type: String,
    val isRead: Boolean,
    val createdAt: Date,
    val ticketId: String?,
    val orderId: String?,
    val status: String? = null,
) {
    /** The order id, for notifications whose status starts with MISSION. */
    val missionId: String?
        get() {
            // The status check ignores case, so status "mission_started" with orderId "42" yields
            // "42", while "ORDER_DONE" yields null.
            if (orderId != null && status != null && status.uppercase().startsWith("MISSION")) return orderId
            return null
        }

    companion object {
        /**
         * A missing createdAt becomes the current time, and deliveryId fills orderId when
         * orderId's nonEmpty is null.
         */
        fun from(j: Json) = AppNotification(
            id = j["id"].stringValue,
            title = j["title"].stringValue,
            body = j["body"].stringValue,
            type = j["type"].stringValue,
            isRead = j["isRead"].bool,
            createdAt = j["createdAt"].date ?: Date(),
            ticketId = j["data"]["ticketId"].nonEmpty,
            orderId = j["data"]["orderId"].nonEmpty
                ?: j["data"]["deliveryId"].nonEmpty,
            status = j["data"]["status"].nonEmpty,
        )
    }

    /**
     * first is a drawable resource and second a color resource; unmatched types get the bell in
     * brand color.
     */
    val icon: Pair<Int, Int>
        get() = when (type) {
            "order", "order_status", "delivery" -> R.drawable.ic_box to R.color.brand
            "kyc" -> R.drawable.ic_badge to R.color.warning
            "promo", "promotion" -> R.drawable.ic_tag to R.color.danger
            "support" -> R.drawable.ic_forum to R.color.info
            else -> R.drawable.ic_bell to R.color.brand
        }
}
