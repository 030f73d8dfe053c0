/*
 * Holds totals for one productId; name and imageUrl stay mutable and default to null.
 */
package com.lorraren.app.features.fulfillment

data class ConsolidatedProduct(
    val productId: String,
    val totalQuantity: Int,
    val unitPrice: Double,
    val totalPrice: Double,
    var name: String? = null,
    var imageUrl: String? = null,
)
