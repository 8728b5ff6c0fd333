/*
 * Checks a reply's parent comment before the reply is written, using the nickname and photo taken
 * from the author's profile. A missing parent, or a parent that is itself a reply, sets an action
 * error and nothing is written.
 */
package com.lanvato.pro.viewmodels

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot

internal class PostCommentParentCheck(
    private val model: HomeViewModel,
    private val nickname: String,
    private val photoUrl: String?,
    private val commentsCol: CollectionReference,
    private val me: String,
    private val clean: String,
    private val parentId: String,
) : (DocumentSnapshot) -> Unit {
    override fun invoke(parentSnap: DocumentSnapshot) {
        when {
            !parentSnap.exists() -> model._actionError.value = "Commentaire introuvable."
            // A non-null parentId on the parent means it is already a reply, so a reply to it is
            // refused.
            parentSnap.getString("parentId") != null -> {
                model._actionError.value = "Impossible de répondre à une réponse."
            }
            else -> writeComment(commentsCol, me, clean, parentId, model, nickname, photoUrl)
        }
    }
}
