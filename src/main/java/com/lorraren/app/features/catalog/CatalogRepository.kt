package com.lorraren.app.features.catalog

import com.lorraren.app.core.network.ApiClient
import com.lorraren.app.core.network.ApiEndpoints
import com.lorraren.app.core.utils.ImageUrl

/** Reads single products from the market catalog. */
object CatalogRepository {

    /** GET the product view; a relative image path is made absolute. */
    suspend fun product(id: String): Product {
        val d = ApiClient.get(ApiEndpoints.marketProduct(id))["data"]
        return Product(
            id = d["id"].nonEmpty ?: id,
            name = d["name"].stringValue,
            imageUrl = d["imageUrl"].nonEmpty?.let { ImageUrl.fix(it) },
        )
    }
}
