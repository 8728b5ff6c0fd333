/*
 * Runs once an image is uploaded and its download URL is known. It builds the message document,
 * stores it under the pre-chosen messageId in messages, then hands off to SendImageCompleteHandler
 * on success, or to logging and a user-facing error on failure. The reply target is read from the
 * view model at write time, not when the send started. Progress sits at 0.94 between the upload's
 * own progress and the completion handler clearing it.
 */
package com.lanvato.pro.viewmodels

import android.net.Uri
import com.google.firebase.firestore.FieldValue

internal class SendImageMessageHandler(
    private val viewModel: MessagesViewModel,
    private val messageId: String,
    private val targetConversation: ConversationSummary,
    private val me: String,
    private val resolvedPeerId: String,
    private val participants: List<String>,
) : (Uri) -> Unit {
    override fun invoke(downloadUrl: Uri) {
        // A fixed 0.94 keeps the indicator near full while the Firestore write runs.
        viewModel._mediaUploadProgress.value = 0.94
        // sentAt is a server timestamp, so the stored time comes from Firestore rather than the
        // device clock, and isRead always starts false.
        val payload = hashMapOf<String, Any>(
            "id" to messageId,
            "conversationId" to targetConversation.id,
            "senderId" to me,
            "receiverId" to resolvedPeerId,
            "participants" to participants,
            "text" to "Photo",
            "kind" to "image",
            "mediaURL" to downloadUrl.toString(),
            "isRead" to false,
            "sentAt" to FieldValue.serverTimestamp(),
        )
        (viewModel._replyingTo.value)?.let { replied ->
            payload["replyToId"] = replied.id
            // Quoted text over 50 characters is cut: a 60-character text stores its first 50 plus
            // "...", 53 characters in all, while a 50-character text is stored whole.
            payload["replyToText"] = if (replied.text.length > 50) replied.text.take(50) + "..." else replied.text
        }
        // Using messageId as the document id means a repeated write for the same message
        // overwrites it rather than adding a duplicate.
        viewModel.db.collection("messages").document(messageId)
            .set(payload)
            .addOnSuccessListener(
                SendImageCompleteHandler(
                    viewModel,
                    messageId,
                    targetConversation,
                    me,
                    resolvedPeerId,
                    participants,
                    downloadUrl,
                ),
            )
            .addOnFailureListener { error ->
                viewModel._mediaUploadProgress.value = null
                // On failure progress is cleared but the reply target is kept, so the user can
                // retry.
                viewModel.logFirestoreSendFailure("sendImageMessage", error)
                viewModel._sendError.value = viewModel.userFriendlyMessagingError(
                    error,
                    "Impossible d’enregistrer la photo dans la conversation. Réessayez.",
                )
            }
    }
}
