package com.lanvato.pro.ui.home

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Shows a snackbar, then navigates to the conversation with the given seller. */
private class ConversationOpenHandler(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val onNavigateToMessages: (String) -> Unit,
) : (String) -> Unit {
    override fun invoke(sellerUid: String) {
        // The snackbar runs in its own coroutine, so navigation happens immediately instead of
        // waiting for the message to be dismissed.
        scope.launch { snackbarHostState.showSnackbar("Conversation ouverte.") }
        onNavigateToMessages(sellerUid)
    }
}
