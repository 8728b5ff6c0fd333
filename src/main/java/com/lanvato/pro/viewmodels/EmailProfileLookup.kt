/*
 * Reads the first document of the query as a seller profile and passes it on, or passes null when
 * the query is empty or that profile's id is blocked.
 */
package com.lanvato.pro.viewmodels

import com.google.firebase.firestore.QuerySnapshot
import com.lanvato.pro.models.SellerPublicProfile

internal class EmailProfileLookup(
    private val onResult: (SellerPublicProfile?) -> Unit,
    private val model: HomeViewModel,
) : (QuerySnapshot) -> Unit {
    override fun invoke(snap: QuerySnapshot) {
        val profile = snap.documents.firstOrNull()?.toSellerPublicProfile()
        onResult(profile?.takeUnless { it.id in model._blockedUserIds.value })
    }
}
