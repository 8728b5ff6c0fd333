/*
 * Last step of the seller lookup: takes the email query result and passes the first document as a
 * profile to the callback, or null when nothing matched.
 */
package com.lanvato.pro.stores

import com.google.firebase.firestore.QuerySnapshot
import com.lanvato.pro.models.SellerPublicProfile
import com.lanvato.pro.viewmodels.toSellerPublicProfile

internal class EmailQueryHandler(
    private val onResult: (SellerPublicProfile?) -> Unit,
) : (QuerySnapshot) -> Unit {
    override fun invoke(emailSnap: QuerySnapshot) {
        val doc = emailSnap.documents.firstOrNull()
        onResult(doc?.toSellerPublicProfile())
    }
}
