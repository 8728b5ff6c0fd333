/*
 * First step of resolving a seller from typed text: an existing profile document is returned
 * directly. Otherwise it queries profiles by publicId and hands the result to PublicQueryHandler,
 * and any query failure ends with null.
 */
package com.lanvato.pro.stores

import com.google.firebase.firestore.DocumentSnapshot
import com.lanvato.pro.models.SellerPublicProfile
import com.lanvato.pro.viewmodels.toSellerPublicProfile

internal class PublicDocHandler(
    private val onResult: (SellerPublicProfile?) -> Unit,
    private val trimmed: String,
    private val store: FirebaseProfileStore,
) : (DocumentSnapshot) -> Unit {
    override fun invoke(doc: DocumentSnapshot) {
        if (doc.exists()) {
            onResult(doc.toSellerPublicProfile())
            return
        }
        val lower = trimmed.lowercase()
        // The leading @ is dropped only for publicId, while the email step gets the lowercased
        // text unchanged, so "@Ana" queries publicId "ana" and email "@ana".
        val publicIdQuery = if (lower.startsWith("@")) lower.substring(1) else lower
        val handler = PublicQueryHandler(onResult, store, lower)
        store.db.collection("profiles")
            .whereEqualTo("publicId", publicIdQuery)
            .limit(1)
            .get()
            .addOnSuccessListener { handler(it) }
            .addOnFailureListener { onResult(null) }
    }
}
