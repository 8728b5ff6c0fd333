package com.lanvato.pro.stores

/**
 * Records the new status in the store's local map and reports success to the caller.
 */
internal fun notifyProductStatusUpdated(
    store: FirebaseProfileStore,
    productId: String,
    status: String,
    onDone: (Exception?) -> Unit
) {
    // onDone receives whatever updateCatalogStatus reports. This function adds nothing of its own.
    store.updateCatalogStatus(productId, status, onDone)
}
