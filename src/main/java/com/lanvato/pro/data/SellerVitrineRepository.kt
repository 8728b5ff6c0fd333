/*
 * Builds a seller's storefront catalog from Firestore. It merges products whose sellerId is the
 * seller's uid with products keyed by the email on the seller's profile, deduplicated by id.
 * mapVitrine keeps only the accepted statuses and reads stock and on-order flags from alternative
 * field names through the lenient converters below. Pending or confirmed orders are then counted
 * per product, and items are sorted newest first.
 */
package com.lanvato.pro.data

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.lanvato.pro.models.toProductOrNull
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.tasks.await
import java.util.Locale

suspend fun FirebaseFirestore.fetchSellerVitrineCatalog(sellerUid: String): List<SellerCatalogItem> {
    val cleanUid = sellerUid.trim()
    // A blank or whitespace-only uid skips every query.
    if (cleanUid.isEmpty()) return emptyList()
    return try {
        val merged = LinkedHashMap<String, SellerCatalogItem>()

        fun addAll(items: List<SellerCatalogItem>) {
            for (item in items) {
                // The first insert wins, so a product found by uid is not replaced by the same id
                // from the email query.
                if (!merged.containsKey(item.id)) merged[item.id] = item
            }
        }

        val directSnap = collection("products").whereEqualTo("sellerId", cleanUid).limit(50).get().await()
        addAll(mapVitrine(directSnap.documents))

        // Produtos legados podem usar o e-mail do vendedor como sellerId.
        val profileSnap = collection("profiles").document(cleanUid).get().await()
        val email = profileSnap.getString("email")?.trim().orEmpty()
        // The email query runs only when the profile document exists and holds a non-blank email.
        if (profileSnap.exists() && email.isNotEmpty()) {
            val emailSnap = collection("products").whereEqualTo("sellerId", email).limit(30).get().await()
            addAll(mapVitrine(emailSnap.documents))
        }

        val upcomingByProduct = mutableMapOf<String, Int>()
        val ids = merged.keys.toList()
        if (ids.isNotEmpty()) {
            // Product ids are queried in chunks of 10. For example, 23 ids give three queries of
            // 10, 10 and 3, each reading at most 200 orders.
            for (chunk in ids.chunked(10)) {
                try {
                    val orders = collection("orders").whereIn("productId", chunk).limit(200).get().await()
                    for (doc in orders.documents) {
                        // Missing status becomes an empty string and is never counted. Matching
                        // ignores case here.
                        val status = (doc.getString("status") ?: "").lowercase(Locale.ROOT)
                        if (status == "pending" || status == "confirmed") {
                            val pid = doc.getString("productId") ?: continue
                            upcomingByProduct[pid] = (upcomingByProduct[pid] ?: 0) + 1
                        }
                    }
                } catch (_: Exception) {
                    // Falha em um chunk não bloqueia a vitrine inteira.
                }
            }
        }

        // Products with no counted orders get 0.
        merged.values
            .map { it.copy(upcomingCount = upcomingByProduct[it.id] ?: 0) }
            .sortedByDescending { it.product.createdAt.time }
    } catch (e: CancellationException) {
        // A cancelled caller stops here rather than being handed an empty catalog.
        throw e
    } catch (e: Exception) {
        // Any other failure in the product or profile queries discards everything merged so far.
        emptyList()
    }
}

/**
 * Numbers are truncated, so 3.7 gives 3. " 5 " parses to 5, but "5.0" gives null.
 */
private fun toIntValue(value: Any?): Int? = when (value) {
    is Number -> value.toInt()
    is String -> value.trim().toIntOrNull()
    else -> null
}

/**
 * A number counts as true only when it truncates to 1. Strings "true", "1" and "yes" count in any
 * case.
 */
private fun toBoolValue(value: Any?): Boolean = when (value) {
    is Boolean -> value
    is Number -> value.toInt() == 1
    is String -> value.trim().lowercase(Locale.ROOT).let { it == "true" || it == "1" || it == "yes" }
    else -> false
}

private fun mapVitrine(docs: List<DocumentSnapshot>): List<SellerCatalogItem> {
    return docs.mapNotNull { doc ->
        val status = doc.getString("status") ?: "active"
        // A missing status counts as active. Unlike order status, this match is case-sensitive.
        if (status != "active" && status != "out_of_stock" && status != "sold") return@mapNotNull null
        val p = doc.toProductOrNull() ?: return@mapNotNull null
        // Stock comes from the first field that converts, so quantity is read only when the other
        // three are absent or unparseable.
        SellerCatalogItem(
            product = p,
            status = status,
            stockRemaining = toIntValue(doc.get("stockRemaining"))
                ?: toIntValue(doc.get("remainingStock"))
                ?: toIntValue(doc.get("stock"))
                ?: toIntValue(doc.get("quantity")),
            availableOnOrder = toBoolValue(doc.get("availableOnOrder"))
                || toBoolValue(doc.get("isOrderable"))
                || toBoolValue(doc.get("onOrderAvailable")),
            upcomingCount = 0
        )
    }
}
