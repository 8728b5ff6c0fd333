/*
 * Shows a French snackbar confirming a conversation was opened, suspending until it is dismissed.
 */
package com.lanvato.pro.ui.home

import androidx.compose.material3.SnackbarHostState

internal suspend fun showConversationOpenedMessage(
    snackbarHostState: SnackbarHostState,
) {
    snackbarHostState.showSnackbar("Conversation ouverte.")
}
