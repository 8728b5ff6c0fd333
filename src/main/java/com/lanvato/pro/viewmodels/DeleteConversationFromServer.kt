package com.lanvato.pro.viewmodels

import android.util.Log

/**
 * Delete Firestore conversation docs using a **single** array-contains per query,
 * one query for each identity key.
 */
suspend fun MessagesViewModel.deleteConversationFromServer(
    candidates: List<String>,
    identityKeys: List<String>,
) {
    // A per-key failure is logged and shown as the error, and the other keys are still tried; the
    // outer catch sees errors outside the per-key loop.
    try {
        for (convId in candidates) {
            for (key in identityKeys) {
                try {
                    val baseQuery = db.collection("messages")
                        .whereEqualTo("conversationId", convId)
                        .whereArrayContains("participants", key)
                    // Each query has one array-contains filter, because Firestore allows only one
                    // per query.
                    deleteConversationBatch(baseQuery, convId, identityKeys, "conversationId")
                } catch (e: Exception) {
                    Log.e("MessagesViewModel", "Delete failed for id=$convId key=$key: ${e.message}")
                    _sendError.value = userFriendlyMessagingError(e, "Impossible de supprimer cette discussion du serveur.")
                }
            }
        }
    } catch (e: Exception) {
        _sendError.value = userFriendlyMessagingError(e, "Impossible de supprimer cette discussion du serveur.")
    } finally {
        // The deleting flag is cleared on every exit path, success or failure.
        _isDeletingConversation.value = false
    }
}
