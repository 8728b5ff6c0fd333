/*
 * Turns the document into a seller profile when it exists and passes it on. It passes null when
 * the document is missing or the profile's id is blocked.
 */
package com.lanvato.pro.viewmodels

import com.google.firebase.firestore.DocumentSnapshot
import com.lanvato.pro.models.SellerPublicProfile

internal class SellerProfileResult(
    private val onResult: (SellerPublicProfile?) -> Unit,
    private val model: HomeViewModel,
) : (DocumentSnapshot) -> Unit {
    override fun invoke(doc: DocumentSnapshot) {
        val profile = doc.takeIf { it.exists() }?.toSellerPublicProfile()
        onResult(profile?.takeUnless { it.id in model._blockedUserIds.value })
    }
}
