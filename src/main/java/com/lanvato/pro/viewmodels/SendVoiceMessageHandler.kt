/*
 * Runs once a voice recording is uploaded and its download URL is known. It builds the message
 * document with the duration, stores it under the pre-chosen messageId in messages, then hands off
 * to SendVoiceCompleteHandler on success, or to logging and a user-facing error on failure. The
 * reply target is read from the view model at write time. Progress sits at 0.94 while the write is
 * pending.
 */
package com.lanvato.pro.viewmodels

import android.net.Uri
import com.google.firebase.firestore.FieldValue

internal class SendVoiceMessageHandler(
    private val viewModel: MessagesViewModel,
    private val messageId: String,
    private val targetConversation: ConversationSummary,
    private val me: String,
    private val resolvedPeerId: String,
    private val participants: List<String>,
    private val durationSec: Double,
) : (Uri) -> Unit {
    override fun invoke(downloadUrl: Uri) {
        // A fixed 0.94 keeps the indicator near full while the Firestore write runs, after the
        // upload's own progress values.
        viewModel._mediaUploadProgress.value = 0.94
        // sentAt is a server timestamp and isRead starts false; audioDurationSec stores
        // durationSec exactly as passed in.
        val payload = hashMapOf<String, Any>(
            "id" to messageId,
            "conversationId" to targetConversation.id,
            "senderId" to me,
            "receiverId" to resolvedPeerId,
            "participants" to participants,
            "text" to "Message vocal",
            "kind" to "voice",
            "mediaURL" to downloadUrl.toString(),
            "audioDurationSec" to durationSec,
            "isRead" to false,
            "sentAt" to FieldValue.serverTimestamp(),
        )
        (viewModel._replyingTo.value)?.let { replied ->
            payload["replyToId"] = replied.id
            // A 51-character quote becomes its first 50 characters plus "...", while one of 50 or
            // fewer characters is stored as is.
            payload["replyToText"] = if (replied.text.length > 50) replied.text.take(50) + "..." else replied.text
        }
        // Writing to the fixed messageId document means a retry overwrites the same message
        // instead of creating a second one.
        viewModel.db.collection("messages").document(messageId)
            .set(payload)
            .addOnSuccessListener(
                SendVoiceCompleteHandler(
                    viewModel,
                    messageId,
                    targetConversation,
                    me,
                    resolvedPeerId,
                    participants,
                    downloadUrl,
                    durationSec,
                ),
            )
            .addOnFailureListener { error ->
                viewModel._mediaUploadProgress.value = null
                // The reply target and the uploaded file are left in place on failure; only
                // progress is reset before the error is shown.
                viewModel.logFirestoreSendFailure("sendVoiceMessage", error)
                viewModel._sendError.value = viewModel.userFriendlyMessagingError(
                    error,
                    "Impossible d’enregistrer le message vocal. Réessayez.",
                )
            }
    }
}
