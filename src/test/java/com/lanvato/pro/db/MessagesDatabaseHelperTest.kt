/*
 * Checks that the local message store rebuilds a conversation's summary from the messages it
 * holds. Saving one message and recomputing for local user "a" yields one summary whose peer is
 * the other participant. Deleting that message and recomputing leaves no summary at all.
 */
package com.lanvato.pro.db

import androidx.test.core.app.ApplicationProvider
import com.lanvato.pro.viewmodels.ChatMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessagesDatabaseHelperTest {
    private val db = MessagesDatabaseHelper(ApplicationProvider.getApplicationContext())

    /**
     * Builds a message in conversation "a_b" from "a" to "b". Only the id, kind and send time
     * vary.
     */
    private fun message(id: String, kind: String, sentAtMs: Long) = ChatMessage(
        id = id, conversationId = "a_b", senderId = "a", receiverId = "b",
        participants = listOf("a", "b"), text = "bonjour $id", kind = kind,
        mediaUrl = null, reactions = null, sentAtMs = sentAtMs, isRead = false
    )

    @Test
    fun aRecomputedSummaryTakesTheOtherSideAsPeerAndGoesWithTheLastMessage() {
        db.saveMessage(message("m1", "text", 1_000)) // sent by the local user "a", with no summary yet
        db.recomputeConversationAfterMessagesChanged("a_b", "a")
        assertEquals("b", db.getConversations().single().peerId)
        // With its only message gone, the second recompute has nothing to summarise, so the list
        // must come back empty rather than keep the old summary.
        db.deleteMessageById("m1")
        db.recomputeConversationAfterMessagesChanged("a_b", "a")
        assertEquals(emptyList<Any>(), db.getConversations())
    }
}
