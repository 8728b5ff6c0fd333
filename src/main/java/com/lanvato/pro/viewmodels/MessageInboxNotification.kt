/*
 * Adds a message entry to the receiver's notification list, skipping blank ids, messages to
 * oneself and system messages. The sender's profile is read to pick a display name, and the body
 * is built from the message kind and the text preview. The nested pushWithDisplayName writes the
 * document with a server timestamp. A failed profile read still sends the notification, named from
 * the signed-in account.
 */
package com.lanvato.pro.viewmodels

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Ajoute une entrée dans la cloche de profiles/[receiverId]/notifications (type message).
 */
fun FirebaseFirestore.pushMessageInboxNotificationIfNeeded(
    receiverId: String,
    senderId: String,
    textPreview: String,
    kind: String
) {
    if (receiverId.isBlank() || senderId.isBlank() || receiverId == senderId) return
    if (kind == "system") return

    // Same sorted-pair format as HomeViewModel.startDiscussion, so uids "b" and "a" give "a_b"
    // from either side.
    fun stableConversationId(a: String, b: String): String = listOf(a, b).sorted().joinToString("_")

    // Sans ellipsis, le texte est simplement tronqué à 120 caractères.
    fun pushWithDisplayName(display: String, ellipsize: Boolean) {
        val body = when (kind) {
            "image" -> "$display vous a envoyé une photo."
            "voice" -> "$display vous a envoyé un message vocal."
            else -> {
                // Newlines become spaces. Example: a 130-character text becomes its first 120
                // characters plus … with ellipsize on, and just those 120 characters with it off;
                // an empty text gives a generic line.
                val t = textPreview.trim().replace("\n", " ")
                if (t.isEmpty()) "$display vous a écrit."
                else if (!ellipsize) t.take(120)
                else if (t.length > 120) t.take(120) + "…" else t
            }
        }
        val ref = collection("profiles").document(receiverId).collection("notifications").document()
        ref.set(
            mapOf(
                "actorId" to senderId,
                "title" to "Nouveau message",
                "body" to body,
                "type" to "message",
                "peerId" to senderId,
                "conversationId" to stableConversationId(receiverId, senderId),
                "createdAt" to FieldValue.serverTimestamp(),
                "isRead" to false
            )
        )
    }

    collection("profiles").document(senderId).get()
        .addOnSuccessListener { profileDoc ->
            val nick = profileDoc.getString("nickname")?.trim()
            val fullName = profileDoc.getString("fullName")?.trim()
            val publicId = profileDoc.getString("publicId")?.trim()
            // Name order: nickname, full name, @publicId, then the signed-in account's display
            // name or email local part, then "Un membre".
            val display = when {
                !nick.isNullOrBlank() -> nick
                !fullName.isNullOrBlank() -> fullName
                !publicId.isNullOrBlank() -> "@$publicId"
                else -> {
                    val u = FirebaseAuth.getInstance().currentUser
                    u?.displayName?.takeIf { it.isNotBlank() }
                        ?: u?.email?.substringBefore("@")?.takeIf { it.isNotBlank() }
                        ?: "Un membre"
                }
            }
            pushWithDisplayName(display, ellipsize = true)
        }
        .addOnFailureListener {
            val u = FirebaseAuth.getInstance().currentUser
            val display = u?.displayName?.takeIf { it.isNotBlank() }
                ?: u?.email?.substringBefore("@")?.takeIf { it.isNotBlank() }
                ?: "Un membre"
            pushWithDisplayName(display, ellipsize = false)
        }
}
