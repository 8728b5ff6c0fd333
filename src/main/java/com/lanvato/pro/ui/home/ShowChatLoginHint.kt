/*
 * Shows a French snackbar asking the user to log in before chatting.
 */
package com.lanvato.pro.ui.home

import androidx.compose.material3.SnackbarHostState

internal suspend fun showChatLoginHint(
    snackbarHostState: SnackbarHostState,
) {
    snackbarHostState.showSnackbar("Connectez-vous pour discuter.")
}
