/*
 * Builds an order line from a JSON object, trying alternate field names for price, total, name and
 * image. When no stored total is present, it falls back to quantity times price.
 */
package com.lorraren.app.features.fulfillment

import com.lorraren.app.core.network.Json
import com.lorraren.app.core.utils.ImageUrl

/** Line in a prep order (productId, quantity, productPrice). */
data class OrderLineItem(
    val id: String,
    val productId: String,
    val quantity: Int,
    val unitPrice: Double,
    val lineTotal: Double,
    var name: String? = null,
    var imageUrl: String? = null,
) {
    companion object {
        fun from(j: Json): OrderLineItem {
            // Quantity defaults to 1 when absent. For example, quantity 3 with price 1500 and
            // neither soldPrice nor totalPrice gives a lineTotal of 4500.
            val qty = j["quantity"].int ?: 1
            val price = j["productPrice"].double ?: j["unitPrice"].doubleValue
            return OrderLineItem(
                id = j["id"].stringValue,
                productId = j["productId"].stringValue,
                quantity = qty,
                unitPrice = price,
                lineTotal = j["soldPrice"].double
                    ?: j["totalPrice"].double
                    ?: (qty * price),
                name = j["productName"].nonEmpty ?: j["name"].nonEmpty,
                imageUrl = (j["productImage"].nonEmpty ?: j["imageUrl"].nonEmpty)
                    ?.let { ImageUrl.fix(it) },
            )
        }
    }
}
