package com.lanvato.pro.db

import androidx.test.core.app.ApplicationProvider
import com.lanvato.pro.viewmodels.ChatMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessagesDatabaseHelperTest {
    private val db = MessagesDatabaseHelper(ApplicationProvider.getApplicationContext())

    private fun message(id: String, kind: String, sentAtMs: Long) = ChatMessage(
        id = id, conversationId = "a_b", senderId = "a", receiverId = "b",
        participants = listOf("a", "b"), text = "bonjour $id", kind = kind,
        mediaUrl = if (kind == "image") "file:///photo.jpg" else null,
        reactions = if (kind == "text") mapOf("b" to "❤") else null,
        sentAtMs = sentAtMs, isRead = false
    )

    @Test
    fun storesMessagesAndListsTheConversationWithItsLastMessage() {
        db.saveMessage(message("m2", "image", 2_000))
        db.saveMessage(message("m1", "text", 1_000))
        db.recomputeConversationAfterMessagesChanged("a_b")

        val messages = db.getMessages("a_b")
        assertEquals(listOf("m1", "m2"), messages.map { it.id })
        assertEquals(listOf("a", "b"), messages[0].participants)
        assertEquals(mapOf("b" to "❤"), messages[0].reactions)
        assertNull(messages[1].reactions)
        assertEquals("file:///photo.jpg", messages[1].mediaUrl)

        val conversation = db.getConversations().single()
        assertEquals("a_b", conversation.id)
        assertEquals("Photo", conversation.lastMessage)
        assertEquals(2_000L, conversation.lastMessageAtMs)
        assertEquals("a", conversation.peerId)
    }

    @Test
    fun removingTheLastMessageRemovesTheConversation() {
        db.saveMessage(message("m1", "text", 1_000))
        db.recomputeConversationAfterMessagesChanged("a_b")
        db.deleteMessageById("m1")
        db.recomputeConversationAfterMessagesChanged("a_b")
        assertEquals(emptyList<Any>(), db.getConversations())
    }
}
