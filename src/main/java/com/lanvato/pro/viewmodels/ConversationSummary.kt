/*
 * Plain value type pairing a conversation with its peer, last message, time and unread count.
 */
package com.lanvato.pro.viewmodels

data class ConversationSummary(
    val id: String,
    val peerId: String,
    val lastMessage: String,
    val lastMessageAtMs: Long,
    val unreadCount: Int
)
