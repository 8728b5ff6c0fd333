/*
 * Runs after an image message's Firestore write succeeds. It clears upload progress and any send
 * error, asks the view model to append the message locally, ends reply mode and requests an inbox
 * notification for the peer.
 */
package com.lanvato.pro.viewmodels

import android.net.Uri

internal class SendImageCompleteHandler(
    private val viewModel: MessagesViewModel,
    private val messageId: String,
    private val targetConversation: ConversationSummary,
    private val me: String,
    private val resolvedPeerId: String,
    private val participants: List<String>,
    private val downloadUrl: Uri,
) : (Void?) -> Unit {
    override fun invoke(result: Void?) {
        viewModel._mediaUploadProgress.value = null
        viewModel._sendError.value = null
        // The local copy mirrors the stored fields, with fixed text "Photo" and kind "image", but
        // carries no reply fields.
        viewModel.appendLocalMessageIfNeeded(
            id = messageId,
            conversationId = targetConversation.id,
            senderId = me,
            receiverId = resolvedPeerId,
            participants = participants,
            text = "Photo",
            kind = "image",
            mediaUrl = downloadUrl.toString(),
            audioDurationSec = null,
        )
        // Reply state is cleared only after a successful write, so a failed send keeps the reply
        // target for a retry.
        viewModel._replyingTo.value = null
        viewModel.db.pushMessageInboxNotificationIfNeeded(resolvedPeerId, me, "Photo", "image")
    }
}
