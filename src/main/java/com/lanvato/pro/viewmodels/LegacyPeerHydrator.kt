/*
 * Callback that stores a peer's identity from the first legacy profile match in the shared peer
 * directory, keyed by the candidate id. An empty snapshot changes nothing.
 */
package com.lanvato.pro.viewmodels

import com.google.firebase.firestore.QuerySnapshot

class LegacyPeerHydrator(private val candidate: String, private val model: MessagesViewModel) : (QuerySnapshot) -> Unit {
    override fun invoke(legacySnap: QuerySnapshot) {
        val legacyDoc = legacySnap.documents.firstOrNull() ?: return
        // The name falls back from nickname to fullName to the raw candidate id. Certification
        // defaults to false.
        val p = PeerIdentity(candidate, legacyDoc.getString("nickname") ?: legacyDoc.getString("fullName") ?: candidate, legacyDoc.getString("publicId"), legacyDoc.getString("profilePhotoURL"), legacyDoc.getBoolean("isCertified") ?: false)
        model._peerDirectory.value = model._peerDirectory.value.toMutableMap().apply { put(candidate, p) }
    }

}
