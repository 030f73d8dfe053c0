package com.lorraren.app.features.catalog

/** A market product as the catalog returns it. */
data class Product(
    val id: String,
    val name: String,
    val imageUrl: String?,
)
