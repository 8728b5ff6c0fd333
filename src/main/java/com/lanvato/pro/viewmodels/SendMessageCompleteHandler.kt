/*
 * Runs after a text message's write succeeds. It asks the view model to append the message
 * locally, then resets the composer by clearing the draft, reply target, typing flag and send
 * error. Last, it requests an inbox notification that carries the message text.
 */
package com.lanvato.pro.viewmodels

internal class SendMessageCompleteHandler(
    private val viewModel: MessagesViewModel,
    private val id: String,
    private val targetConversation: ConversationSummary,
    private val me: String,
    private val resolvedPeerId: String,
    private val participants: List<String>,
    private val text: String,
) : (Void?) -> Unit {
    override fun invoke(result: Void?) {
        viewModel.appendLocalMessageIfNeeded(
            id = id,
            conversationId = targetConversation.id,
            senderId = me,
            receiverId = resolvedPeerId,
            participants = participants,
            text = text,
            kind = "text",
            mediaUrl = null,
            audioDurationSec = null,
        )
        viewModel._draftMessage.value = ""
        viewModel._replyingTo.value = null
        // Typing is turned off here because the draft that caused it has just been emptied.
        viewModel.setTyping(false)
        viewModel._sendError.value = null
        viewModel.db.pushMessageInboxNotificationIfNeeded(resolvedPeerId, me, text, "text")
    }
}
