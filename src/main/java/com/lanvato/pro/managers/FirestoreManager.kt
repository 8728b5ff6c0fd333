package com.lanvato.pro.managers

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import com.lanvato.pro.models.Product
import com.lanvato.pro.models.toProductOrNull
import kotlinx.coroutines.tasks.await

/** Looks a product up by id, from the local cache or from the server; null when it isn't there. */
object FirestoreManager {
    private fun productRef(productId: String) = FirebaseFirestore.getInstance().collection("products").document(productId)

    /**
     * Reads the device cache only. A cache miss, a failure or a document that doesn't parse all
     * give null.
     */
    suspend fun resolveProductFromCache(productId: String): Product? =
        runCatching { productRef(productId).get(Source.CACHE).await().toProductOrNull() }.getOrNull()

    /**
     * Always asks the server, so an offline call fails and returns null instead of cached data.
     */
    suspend fun fetchProductById(productId: String): Product? =
        runCatching { productRef(productId).get(Source.SERVER).await().toProductOrNull() }.getOrNull()
}
