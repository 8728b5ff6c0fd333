/*
 * For each identity key, this fetches up to 500 messages with that key in participants. It
 * batch-deletes those the user already soft-deleted and that belong to the user. Each key's
 * failure is logged and the next key is still tried.
 */
package com.lanvato.pro.viewmodels

import android.util.Log
import kotlinx.coroutines.tasks.await

/**
 * Hard-delete messages this user already soft-deleted (best-effort).
 */
suspend fun MessagesViewModel.purgePreviouslySoftDeletedMessages(identityKeys: List<String>) {
    for (key in identityKeys) {
        try {
            val snap = db.collection("messages")
                .whereArrayContains("participants", key)
                .limit(500)
                .get()
                .await()

            val batch = db.batch()
            var deletes = 0
            for (doc in snap.documents) {
                // Messages whose deletedFor lacks the user are kept.
                if (!meAlreadyDeleted(participantsAsStrings(doc.get("deletedFor")), identityKeys)) continue
                val sliceSender = doc.getString("senderId").orEmpty()
                val sliceReceiver = doc.getString("receiverId").orEmpty()
                val participants = participantsAsStrings(doc.get("participants"))
                if (messageBelongsToCurrentUser(participants, sliceSender, sliceReceiver, identityKeys)) {
                    batch.delete(doc.reference)
                    deletes++
                }
            }
            // The batch is committed only when something was queued.
            if (deletes > 0) batch.commit().await()
        } catch (e: Exception) {
            Log.w("MessagesViewModel", "purgePreviouslySoftDeletedMessages failed for key=$key", e)
        }
    }
}
