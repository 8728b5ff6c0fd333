/*
 * Publishes the hidden products and a display string for each one, as title, integer price and
 * currency, in the same order.
 */
package com.lanvato.pro.stores

import com.lanvato.pro.models.Product

internal fun FirebaseProfileStore.setHiddenItemsDisplay(products: List<Product>) {
    _hiddenProducts.value = products
    _hiddenItemsDisplay.value = products.map { "${it.title} - ${it.price.toInt()} ${it.currency}" }
}
