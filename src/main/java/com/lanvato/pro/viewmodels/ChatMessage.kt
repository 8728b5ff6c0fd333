package com.lanvato.pro.viewmodels

/**
 * One chat message in a conversation.
 *
 * `kind` defaults to "text"; media, reply and reaction fields are optional.
 */
data class ChatMessage(
    val id: String,
    val conversationId: String,
    val senderId: String,
    val receiverId: String,
    val participants: List<String>,
    val text: String,
    val kind: String = "text",
    val mediaUrl: String? = null,
    val audioDurationSec: Double? = null,
    val replyToId: String? = null,
    val replyToText: String? = null,
    val reactions: Map<String, String>? = null,
    val sentAtMs: Long,
    val isRead: Boolean
)
