/*
 * Publishes at most ten suggested sellers in query order, keeping only converted profiles that
 * have both a non-blank photo URL and a non-blank cover photo URL.
 */
package com.lanvato.pro.viewmodels

import com.google.firebase.firestore.QuerySnapshot

internal class SuggestedSellersResult(
    private val model: HomeViewModel,
) : (QuerySnapshot) -> Unit {
    override fun invoke(snap: QuerySnapshot) {
        val items = snap.documents
            .mapNotNull { it.toSellerPublicProfile() }
            .filter { !it.photoUrl.isNullOrBlank() && !it.coverPhotoUrl.isNullOrBlank() }
            .take(10)
        model._suggestedSellers.value = items
    }
}
