package com.lanvato.pro.ui.navigation

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.google.firebase.auth.FirebaseUser
import com.lanvato.pro.ui.home.NotificationItem
import com.lanvato.pro.viewmodels.MessagesViewModel

/** Deep-link handler for a tapped notification. */
internal class NotificationTapHandler(
    private val navController: NavHostController,
    private val messagesViewModel: MessagesViewModel,
    private val currentUser: State<FirebaseUser?>,
) : (NotificationItem) -> Unit {
    /**
     * Checked in priority order: a non-blank product id wins over any peer id or type, then a
     * "follow" with a peer id, then "message"; anything else is ignored.
     */
    override fun invoke(notif: NotificationItem) {
        val productId = notif.productId
        if (!productId.isNullOrBlank()) {
            // The target is stored before navigating, so Home can read it when it shows; commentId
            // may be null.
            NotificationDeepLinkStore.openProduct(productId, notif.commentId)
            // Pop back to the start destination, saving and restoring the
            // tab's state, so returning to the tab restores where it left off.
            navController.navigate(Screen.Home.route) {
                popUpTo(navController.graph.startDestinationId) { saveState = true }
                launchSingleTop = true
                restoreState = true
            }
        } else {
            // A "follow" notification opens that user's profile in the Home tab.
            val peerIdForFollow = notif.peerId
            if (!peerIdForFollow.isNullOrBlank() && notif.type == "follow") {
                NotificationDeepLinkStore.openSeller(peerIdForFollow)
                navController.navigate(Screen.Home.route) {
                    popUpTo(navController.graph.startDestinationId) { saveState = true }
                    launchSingleTop = true
                    restoreState = true
                }
            } else if (notif.type == "message") {
                // A message notification opens the Messages tab with that
                // conversation already open. Without a peer id, the peer is
                // taken from the conversation id: the part that isn't the
                // current user's uid.
                val peerIdForMsg = notif.peerId?.takeIf { it.isNotBlank() }
                    ?: notif.conversationId
                        ?.takeIf { it.isNotBlank() }
                        ?.let { convId ->
                            val myUid = currentUser.value?.uid?.takeIf { it.isNotBlank() }
                                ?: return@let null
                            // For "a_b" with my uid "a" this gives "b"; if every part is blank or
                            // equals my uid, the result is null and nothing happens.
                            convId.split("_").firstOrNull { it.isNotBlank() && it != myUid }
                        }
                if (!peerIdForMsg.isNullOrBlank()) {
                    // The conversation is chosen before navigating so the Messages tab opens on
                    // it.
                    messagesViewModel.openConversation(peerIdForMsg)
                    navController.navigate(Screen.Messages.route) {
                        popUpTo(navController.graph.startDestinationId) { saveState = true }
                        launchSingleTop = true
                        restoreState = true
                    }
                }
            }
        }
    }
}
