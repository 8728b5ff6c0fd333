/*
 * Picks a seller display name from a profile document and stores it in a fresh copy of the model's
 * display-name map. It then clears the trimmed key from sellerNameInFlight.
 */
package com.lanvato.pro.viewmodels

import com.google.firebase.firestore.DocumentSnapshot

internal class SellerNameResult(
    private val model: HomeViewModel,
    private val trimmed: String,
    private val sellerUid: String?,
) : (DocumentSnapshot) -> Unit {
    override fun invoke(doc: DocumentSnapshot) {
        val nickname = doc.getString("nickname")?.trim().orEmpty()
        val fullName = doc.getString("fullName")?.trim().orEmpty()
        // A trimmed nickname comes first, then a trimmed fullName. Blank or missing fields fall
        // through to a fixed default.
        val resolvedName = when {
            nickname.isNotEmpty() -> nickname
            fullName.isNotEmpty() -> fullName
            else -> "Vendeur LanvaTo"
        }
        model._sellerDisplayNames.value = model._sellerDisplayNames.value.toMutableMap().apply {
            put(trimmed, resolvedName)
            // The name is also stored under the resolved uid, so it can be found by either key.
            if (sellerUid != null) put(sellerUid, resolvedName)
        }
        model.sellerNameInFlight.remove(trimmed)
    }
}
