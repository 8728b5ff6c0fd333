/*
 * Reads the blockedUsers list from the given profile snapshot to learn whether the current user
 * blocked the peer. It then fetches the peer's profile and hands that flag to
 * PeerBlockStateHandler, which sets the final thread state. If the peer fetch fails, the thread
 * state is set from the own-side flag alone.
 */
package com.lanvato.pro.viewmodels

import com.google.firebase.firestore.DocumentSnapshot

internal class MyBlockStateHandler(
    private val resolvedPeerId: String,
    private val viewModel: MessagesViewModel,
    private val myUid: String,
) : (DocumentSnapshot) -> Unit {
    override fun invoke(myDoc: DocumentSnapshot) {
        // A missing or non-list blockedUsers field becomes an empty list, so it counts as no
        // block.
        val myBlocked = (myDoc.get("blockedUsers") as? List<*>).orEmpty()
        val iBlockedPeer = myBlocked.contains(resolvedPeerId)
        viewModel.db.collection("profiles").document(resolvedPeerId).get()
            .addOnSuccessListener(PeerBlockStateHandler(myUid, viewModel, iBlockedPeer))
            .addOnFailureListener {
                // Without the peer document a block by the peer cannot be seen, so blocked,
                // unblockable and notice all follow only the own-side flag.
                viewModel._isThreadBlocked.value = iBlockedPeer
                viewModel._canUnblockThread.value = iBlockedPeer
                viewModel._threadBlockNotice.value = if (iBlockedPeer) {
                    "Vous ne pouvez plus poursuivre les échanges avec cette personne (vous l’avez bloquée)."
                } else {
                    ""
                }
            }
    }
}
