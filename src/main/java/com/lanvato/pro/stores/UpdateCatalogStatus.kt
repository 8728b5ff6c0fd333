/*
 * Copies the status map, sets the status for productId, overwriting any earlier value, publishes
 * the copy, then reports success through onDone.
 */
package com.lanvato.pro.stores

internal fun FirebaseProfileStore.updateCatalogStatus(
    productId: String,
    status: String,
    onDone: (Exception?) -> Unit
) {
    val current = _catalogStatusById.value.toMutableMap()
    current[productId] = status
    _catalogStatusById.value = current
    onDone(null)
}
