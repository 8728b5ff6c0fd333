/*
 * Immutable record of one notification, with read state defaulting to false and each optional id
 * defaulting to null.
 */
package com.lanvato.pro.ui.home

import java.util.Date

data class NotificationItem(
    val id: String,
    val title: String,
    val body: String,
    val type: String,
    val createdAt: Date,
    val isRead: Boolean = false,
    val productId: String? = null,
    val commentId: String? = null,
    val peerId: String? = null,
    val conversationId: String? = null
)
