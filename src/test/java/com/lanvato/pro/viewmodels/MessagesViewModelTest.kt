package com.lanvato.pro.viewmodels

import android.app.Application
import androidx.test.core.app.ApplicationProvider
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

@RunWith(RobolectricTestRunner::class)
class MessagesViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private val peerEmail = newEmail("peer")

    private fun openThread(): Triple<MessagesViewModel, String, String> {
        LocalizationManager(app)
        val peer = signIn(peerEmail).uid
        setProfile(peer, "nickname" to "Papa Joe")
        val me = signIn().uid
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
            Thread.sleep(5)
        }
        vm.toggleReaction(vm.messages.value.first { it.text == "Premier" }.id, "❤️")
        awaitUntil("reaction") { vm.messages.value.any { it.text == "Premier" && it.reactions?.isNotEmpty() == true } }
        assertEquals("Dernier", vm.conversations.value.single { it.peerId == peer }.lastMessage)
    }

    @Test
    fun anAdvancePaymentRequestIsRefused() {
        val (vm, _, _) = openThread()
        vm.setDraftMessage("Envoie une avance par M-Pesa")
        vm.sendMessage()
        assertEquals("Impossible de demander le paiement en avance", vm.sendError.value)
        assertTrue(vm.conversations.value.none { it.lastMessage.contains("avance") })
        vm.setDraftMessage("Je paierai à la livraison")
        vm.sendMessage()
        awaitUntil("the error ends with a sent message") { vm.sendError.value == null }
    }
}
