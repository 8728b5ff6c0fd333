/*
 * Checks a reply's parent comment before the reply is written. A missing parent, or a parent that
 * is itself a reply, sets an action error instead. A valid reply is written with fallback as the
 * author name and no photo.
 */
package com.lanvato.pro.viewmodels

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot

internal class PostCommentFallbackParentCheck(
    private val model: HomeViewModel,
    private val fallback: String,
    private val commentsCol: CollectionReference,
    private val me: String,
    private val clean: String,
    private val parentId: String,
) : (DocumentSnapshot) -> Unit {
    override fun invoke(parentSnap: DocumentSnapshot) {
        when {
            !parentSnap.exists() -> model._actionError.value = "Commentaire introuvable."
            // A non-null parentId means the parent is already a reply, and only one level of
            // replies is allowed.
            parentSnap.getString("parentId") != null -> {
                model._actionError.value = "Impossible de répondre à une réponse."
            }
            else -> writeComment(commentsCol, me, clean, parentId, model, fallback, null)
        }
    }
}
