/*
 * Builds a seller-uid callback that launches the conversation-opened snackbar in the given scope
 * and navigates right away, without waiting for the snackbar.
 */
package com.lanvato.pro.ui.home

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun conversationOpenedHandler(
    scope: CoroutineScope,
    onNavigateToMessages: (String) -> Unit,
    snackbarHostState: SnackbarHostState,
): (String) -> Unit = { sellerUid ->
    scope.launch { showConversationOpenedMessage(snackbarHostState) }
    onNavigateToMessages(sellerUid)
}
