/*
 * Second step of the seller lookup: the first publicId match becomes the profile. With no match it
 * queries profiles by email using the same lowercased text and passes the result to
 * EmailQueryHandler.
 */
package com.lanvato.pro.stores

import com.google.firebase.firestore.QuerySnapshot
import com.lanvato.pro.models.SellerPublicProfile
import com.lanvato.pro.viewmodels.toSellerPublicProfile

internal class PublicQueryHandler(
    private val onResult: (SellerPublicProfile?) -> Unit,
    private val store: FirebaseProfileStore,
    private val lower: String,
) : (QuerySnapshot) -> Unit {
    override fun invoke(publicSnap: QuerySnapshot) {
        val publicDoc = publicSnap.documents.firstOrNull()
        if (publicDoc != null) {
            onResult(publicDoc.toSellerPublicProfile())
            return
        }
        val handler = EmailQueryHandler(onResult)
        store.db.collection("profiles")
            .whereEqualTo("email", lower)
            .limit(1)
            .get()
            .addOnSuccessListener { handler(it) }
            .addOnFailureListener { onResult(null) }
    }
}
