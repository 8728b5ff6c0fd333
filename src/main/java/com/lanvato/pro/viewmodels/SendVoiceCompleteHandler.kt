/*
 * Runs after a voice message's write succeeds. It clears upload progress and any send error, asks
 * the view model to append the message locally with its download URL and duration, ends reply mode
 * and requests an inbox notification for the peer.
 */
package com.lanvato.pro.viewmodels

import android.net.Uri

internal class SendVoiceCompleteHandler(
    private val viewModel: MessagesViewModel,
    private val messageId: String,
    private val targetConversation: ConversationSummary,
    private val me: String,
    private val resolvedPeerId: String,
    private val participants: List<String>,
    private val downloadUrl: Uri,
    private val durationSec: Double,
) : (Void?) -> Unit {
    override fun invoke(result: Void?) {
        viewModel._mediaUploadProgress.value = null
        viewModel._sendError.value = null
        // The local copy uses the fixed text "Message vocal" and kind "voice", matching the stored
        // payload.
        viewModel.appendLocalMessageIfNeeded(
            id = messageId,
            conversationId = targetConversation.id,
            senderId = me,
            receiverId = resolvedPeerId,
            participants = participants,
            text = "Message vocal",
            kind = "voice",
            mediaUrl = downloadUrl.toString(),
            audioDurationSec = durationSec,
        )
        viewModel._replyingTo.value = null
        // Unlike the text and image paths, the notification text is empty and only the voice kind
        // is passed.
        viewModel.db.pushMessageInboxNotificationIfNeeded(resolvedPeerId, me, "", "voice")
    }
}
