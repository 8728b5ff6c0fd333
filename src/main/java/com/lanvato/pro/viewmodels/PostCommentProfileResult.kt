/*
 * Handles the author's profile document when a comment is posted. It derives a display nickname
 * and photo URL from the profile. A top-level comment is written at once. For a reply, the parent
 * comment is loaded first and checked by PostCommentParentCheck. A failed load becomes an action
 * error that carries the exception message.
 */
package com.lanvato.pro.viewmodels

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot

internal class PostCommentProfileResult(
    private val parentId: String?,
    private val commentsCol: CollectionReference,
    private val me: String,
    private val clean: String,
    private val model: HomeViewModel,
) : (DocumentSnapshot) -> Unit {
    override fun invoke(profileDoc: DocumentSnapshot) {
        // Nickname order is a non-blank nickname, then a non-blank publicId prefixed with @
        // (publicId abc gives @abc), then the part of the email before @, then a fixed default.
        val nickname = profileDoc.getString("nickname")?.takeIf { it.isNotBlank() }
            ?: profileDoc.getString("publicId")?.takeIf { it.isNotBlank() }?.let { "@$it" }
            ?: FirebaseAuth.getInstance().currentUser?.email?.substringBefore("@")
            ?: "Utilisateur"
        val photoUrl = profileDoc.getString("profilePhotoURL")
        when (parentId) {
            // parentId is null on this branch, so the comment is written as a top-level comment.
            null -> writeComment(commentsCol, me, clean, parentId, model, nickname, photoUrl)
            else -> commentsCol.document(parentId).get()
                .addOnSuccessListener(
                    PostCommentParentCheck(
                        model = model,
                        nickname = nickname,
                        photoUrl = photoUrl,
                        commentsCol = commentsCol,
                        me = me,
                        clean = clean,
                        parentId = parentId
                    )
                )
                .addOnFailureListener {
                    model._actionError.value = "Commentaire impossible: ${it.localizedMessage}"
                }
        }
    }
}
