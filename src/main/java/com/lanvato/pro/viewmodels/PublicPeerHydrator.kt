/*
 * Callback that stores a peer's identity from the first public profile match in the peer directory
 * under the candidate key. An empty snapshot changes nothing.
 */
package com.lanvato.pro.viewmodels

import com.google.firebase.firestore.QuerySnapshot

class PublicPeerHydrator(private val cleanId: String, private val model: MessagesViewModel, private val candidate: String) : (QuerySnapshot) -> Unit {
    override fun invoke(publicSnap: QuerySnapshot) {
        val publicDoc = publicSnap.documents.firstOrNull() ?: return
        // publicId comes from cleanId, not from the document. The name falls back to "@" plus
        // cleanId.
        val p = PeerIdentity(candidate, publicDoc.getString("nickname") ?: publicDoc.getString("fullName") ?: "@$cleanId", cleanId, publicDoc.getString("profilePhotoURL"), publicDoc.getBoolean("isCertified") ?: false)
        model._peerDirectory.value = model._peerDirectory.value.toMutableMap().apply { put(candidate, p) }
    }

}
