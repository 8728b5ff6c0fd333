/*
 * Combines both block directions into the thread's block state once the peer's profile snapshot
 * arrives. The thread is blocked if either side lists the other in blockedUsers, but it can be
 * unblocked only when the block is the current user's own.
 */
package com.lanvato.pro.viewmodels

import com.google.firebase.firestore.DocumentSnapshot

internal class PeerBlockStateHandler(
    private val myUid: String,
    private val viewModel: MessagesViewModel,
    private val iBlockedPeer: Boolean,
) : (DocumentSnapshot) -> Unit {
    override fun invoke(peerDoc: DocumentSnapshot) {
        val peerBlocked = (peerDoc.get("blockedUsers") as? List<*>).orEmpty()
        val peerBlockedMe = peerBlocked.contains(myUid)
        viewModel._isThreadBlocked.value = iBlockedPeer || peerBlockedMe
        viewModel._canUnblockThread.value = iBlockedPeer
        // When both sides blocked each other, the own-block notice wins because it is checked
        // first.
        viewModel._threadBlockNotice.value = when {
            iBlockedPeer -> "Vous ne pouvez plus poursuivre les échanges avec cette personne (vous l’avez bloquée)."
            peerBlockedMe -> "Vous ne pouvez pas continuer : cette personne a restreint la messagerie avec vous."
            else -> ""
        }
    }
}
