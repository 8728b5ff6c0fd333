/*
 * Marks the product as sold only in the in-memory status map, replacing the whole map, then
 * reports success at once.
 */
package com.lanvato.pro.stores

import com.lanvato.pro.models.Product

internal fun FirebaseProfileStore.applyProductSold(
    product: Product,
    onDone: (Exception?) -> Unit,
) {
    _catalogStatusById.value = _catalogStatusById.value.toMutableMap().apply {
        this[product.id] = "sold"
    }
    onDone(null)
}
