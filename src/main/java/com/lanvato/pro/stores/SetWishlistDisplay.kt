/*
 * Publishes the wishlist products and a display string for each one, as title, integer price and
 * currency, in the same order.
 */
package com.lanvato.pro.stores

import com.lanvato.pro.models.Product

internal fun FirebaseProfileStore.setWishlistDisplay(products: List<Product>) {
    _wishlistProducts.value = products
    _wishlistDisplay.value = products.map { "${it.title} - ${it.price.toInt()} ${it.currency}" }
}
