/*
 * Unblocks a peer by removing its id from the blockedUsers array of the current user's profile
 * document, then reports the outcome through the view model's error or notice state.
 */
package com.lanvato.pro.viewmodels

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions

internal class MessagesViewModelUnblockUser(
    private val me: String,
    private val model: MessagesViewModel,
) : (String) -> Unit {
    override fun invoke(resolvedPeerId: String) {
        // Blank ids and the user's own id return early, with no write.
        if (resolvedPeerId.isBlank() || resolvedPeerId == me) return
        model.db.collection("profiles")
            .document(me)
            .set(
                mapOf(
                    "blockedUsers" to FieldValue.arrayRemove(resolvedPeerId),
                    "updatedAt" to FieldValue.serverTimestamp()
                ),
                SetOptions.merge()
            )
            .addOnFailureListener { e ->
                model._sendError.value = model.userFriendlyMessagingError(e, "Deblocage impossible: ${e.localizedMessage ?: "inconnu"}")
            }
            .addOnSuccessListener {
                // Block state is refreshed only after the write succeeds.
                model.refreshThreadBlockState(me, resolvedPeerId)
                model._infoNotice.value = "Ce contact a été débloqué."
            }
    }
}
