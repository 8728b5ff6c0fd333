package com.lanvato.pro.data

import com.lanvato.pro.models.Product

/** One product of a seller's showcase, with its stock and the orders still to serve. */
data class SellerCatalogItem(
    val product: Product,
    val status: String,
    val stockRemaining: Int?,
    val availableOnOrder: Boolean,
    val upcomingCount: Int
) {
    /**
     * The id comes from the product, so two items built on the same product share an id.
     */
    val id: String get() = product.id
}
