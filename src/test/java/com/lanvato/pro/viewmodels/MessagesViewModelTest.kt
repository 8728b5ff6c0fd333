/*
 * Exercises MessagesViewModel over the in-process Firestore and stub sign-in. It covers the
 * conversation preview after a reaction, one thread stored under two conversation ids, a message
 * hidden for the user's publicId, and refusal of a draft asking for advance payment. The peer
 * always signs in before the user, so the user is the current account when the view model starts.
 * received() writes a message document straight into the messages collection, as the peer's app
 * would.
 */
package com.lanvato.pro.viewmodels

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.lanvato.pro.awaitUntil
import com.lanvato.pro.managers.LocalizationManager
import com.lanvato.pro.newEmail
import com.lanvato.pro.setProfile
import com.lanvato.pro.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MessagesViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private val peerEmail = newEmail("peer")

    /** The peer's account and then mine, signed in: (me, peer). */
    private fun meAndPeer(): Pair<String, String> {
        LocalizationManager(app)
        val peer = signIn(peerEmail).uid
        return signIn().uid to peer
    }

    /**
     * Gives the peer a nickname, then starts the view model as the user and opens the conversation
     * with the peer. It returns (view model, me, peer) only once the selected conversation's
     * peerId is the peer.
     */
    private fun openThread(): Triple<MessagesViewModel, String, String> {
        val (me, peer) = meAndPeer()
        setProfile(peer, "nickname" to "Papa Joe")
        val vm = MessagesViewModel(app)
        vm.start(me)
        vm.openConversation(peer)
        awaitUntil("thread") { vm.selectedConversation.value?.peerId == peer }
        return Triple(vm, me, peer)
    }

    @Test
    fun aReactionOnAnOlderMessageKeepsTheNewestAsThePreview() {
        val (vm, _, peer) = openThread()
        listOf("Premier", "Dernier").forEach { text ->
            vm.setDraftMessage(text)
            vm.sendMessage()
            awaitUntil(text) { vm.messages.value.any { it.text == text } }
            // Keeps the two sends a few milliseconds apart, so their send times differ and
            // "Dernier" is the newer one.
            Thread.sleep(5)
        }
        // The reaction changes the older message; the preview must still show the newest text and
        // not the one touched last.
        vm.toggleReaction(vm.messages.value.first { it.text == "Premier" }.id, "❤️")
        awaitUntil("reaction") { vm.messages.value.any { it.text == "Premier" && it.reactions?.isNotEmpty() == true } }
        assertEquals("Dernier", vm.conversations.value.single { it.peerId == peer }.lastMessage)
    }

    /** [peer]'s message to [me] under [conversationId], sent [agoMs] ago; [extra] fields beside. */
    private fun received(me: String, peer: String, conversationId: String, text: String, agoMs: Long = 0, vararg extra: Pair<String, Any>) {
        // Participants are sorted, so the pair is stored the same way whichever side sends. sentAt
        // is now minus agoMs: 1_000 makes a message one second older.
        FirebaseFirestore.getInstance().collection("messages").add(
            mapOf("conversationId" to conversationId, "senderId" to peer, "receiverId" to me, "participants" to listOf(me, peer).sorted(),
                "text" to text, "kind" to "text", "sentAt" to Timestamp(Date(System.currentTimeMillis() - agoMs)), *extra)
        )
    }

    @Test
    fun aThreadStoredUnderTwoIdsShowsBothOnceOpenedAndRead() {
        val (me, peer) = meAndPeer()
        // The sorted ids joined by an underscore, for example "a1_b2" for uids "b2" and "a1". The
        // second message uses an "ancien-" id for the same pair.
        received(me, peer, listOf(me, peer).sorted().joinToString("_"), "Nouveau")
        received(me, peer, "ancien-$peer", "Ancien", 1_000)
        val vm = MessagesViewModel(app).apply { start(me) }
        awaitUntil("both stored") { vm.conversations.value.size == 2 }
        vm.selectConversation(vm.conversations.value.single { it.id == "ancien-$peer" })
        // Selecting the older id shows messages from both ids in one thread, oldest first:
        // "Ancien" is one second older than "Nouveau".
        awaitUntil("one thread") { vm.messages.value.map { it.text } == listOf("Ancien", "Nouveau") }
    }

    @Test
    fun aMessageDeletedForMyPublicIdStaysHiddenFromTheFirstSync() {
        val (me, peer) = meAndPeer()
        // The publicId is "pub" plus the first six characters of the uid. The deletedFor entry
        // below uses the same value.
        setProfile(me, "publicId" to "pub${me.take(6)}")
        val conversation = listOf(me, peer).sorted().joinToString("_")
        received(me, peer, conversation, "Visible", 1_000)
        // The newer message is deleted for the user, so the preview must fall back to the older
        // "Visible" one.
        received(me, peer, conversation, "Effacé", 0, "deletedFor" to listOf("pub${me.take(6)}"))
        val vm = MessagesViewModel(app).apply { start(me) }
        awaitUntil("synced") { vm.conversations.value.any { it.peerId == peer } }
        assertEquals("Visible", vm.conversations.value.single { it.peerId == peer }.lastMessage)
    }

    @Test
    fun anAdvancePaymentRequestIsRefused() {
        val (vm, _, _) = openThread()
        vm.setDraftMessage("Envoie une avance par M-Pesa")
        vm.sendMessage()
        // Read straight after sendMessage with no wait, so the refusal has to be set
        // synchronously.
        assertEquals("Impossible de demander le paiement en avance", vm.sendError.value)
        assertTrue(vm.conversations.value.none { it.lastMessage.contains("avance") })
        vm.setDraftMessage("Je paierai à la livraison")
        vm.sendMessage()
        // Sending an allowed message clears the earlier error.
        awaitUntil("the error ends with a sent message") { vm.sendError.value == null }
    }
}
