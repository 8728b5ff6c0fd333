/*
 * Gathers the distinct UIDs from the follower, following and blocked lists, reads their profile
 * documents from Firestore in batches, maps each UID to a label, and passes the map to
 * applyRelationshipDisplays on the main thread.
 */
package com.lanvato.pro.stores

import com.google.firebase.firestore.FieldPath
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

/**
 * Разрешает human-readable имена для UID'ов через /profiles/{uid}.
 */
internal suspend fun FirebaseProfileStore.loadProfileLabels(
    followers: List<String>,
    following: List<String>,
    blocked: List<String>
) {
    try {
        val labelByUid = mutableMapOf<String, String>()
        // distinct avoids fetching a UID that appears in more than one list.
        val allUids = (followers + following + blocked).distinct()
        // Query the profiles in chunks of 10 ids.
        allUids.chunked(10).forEach { chunk ->
            val snap = db.collection("profiles")
                .whereIn(FieldPath.documentId(), chunk)
                .get()
                .await()
            // Fallback order is nickname, fullName, "@" plus publicId, then the id; UIDs with no
            // profile document get no map entry.
            snap.documents.forEach { doc ->
                labelByUid[doc.id] = doc.getString("nickname")
                    ?: doc.getString("fullName")
                    ?: doc.getString("publicId")?.let { "@$it" }
                    ?: doc.id
            }
        }
        withContext(Dispatchers.Main) { applyRelationshipDisplays(followers, following, blocked, labelByUid) }
    } catch (e: Exception) { /* displays stay unchanged on error */ }
}
