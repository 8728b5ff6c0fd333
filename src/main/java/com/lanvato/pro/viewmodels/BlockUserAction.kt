/*
 * Blocks a peer for the current user with one merged write to their profile document. The write
 * adds the peer to blockedUsers, drops them from following and followers, and stamps updatedAt. On
 * success the thread's block state is refreshed; on failure a French error message is set.
 */
package com.lanvato.pro.viewmodels

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions

class BlockUserAction(private val me: String, private val model: MessagesViewModel) : (String) -> Unit {
    override fun invoke(resolvedPeerId: String) {
        // Blank ids and self-blocking return early, so nothing is written.
        if (resolvedPeerId.isBlank() || resolvedPeerId == me) return
        model.db.collection("profiles").document(me)
            .set(mapOf(
                "blockedUsers" to FieldValue.arrayUnion(resolvedPeerId),
                "following" to FieldValue.arrayRemove(resolvedPeerId),
                "followers" to FieldValue.arrayRemove(resolvedPeerId),
                "updatedAt" to FieldValue.serverTimestamp()
            ), SetOptions.merge())
            .addOnFailureListener { model._sendError.value = model.userFriendlyMessagingError(it, "Blocage impossible: ${it.localizedMessage ?: "inconnu"}") }
            .addOnSuccessListener {
                model.refreshThreadBlockState(me, resolvedPeerId)
            }
    }

}
