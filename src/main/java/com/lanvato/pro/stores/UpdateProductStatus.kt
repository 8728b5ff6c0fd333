/*
 * Writes a product's status, a matching vitrineAvailability and a server updatedAt, then reports
 * on Dispatchers.Main through either the updated or the failed notifier. Because it uses update, a
 * missing product document goes to the failure path.
 */
package com.lanvato.pro.stores

import com.google.firebase.firestore.FieldValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

internal suspend fun updateProductStatus(
    store: FirebaseProfileStore,
    status: String,
    productId: String,
    onDone: (Exception?) -> Unit
) {
    try {
        // Any other status, such as "active", maps to in_stock.
        val vitrineAvailability = when (status) {
            "sold" -> "not_available"
            "out_of_stock" -> "out_of_stock"
            else -> "in_stock"
        }
        store.db.collection("products").document(productId)
            .update(
                "status",
                status,
                "vitrineAvailability",
                vitrineAvailability,
                "updatedAt",
                FieldValue.serverTimestamp()
            )
            .await()
        withContext(Dispatchers.Main) {
            notifyProductStatusUpdated(store, productId, status, onDone)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            notifyProductStatusFailed(onDone, e)
        }
    }
}
