/*
 * Shows a French snackbar asking the user to log in to follow sellers.
 */
package com.lanvato.pro.ui.home

import androidx.compose.material3.SnackbarHostState

internal suspend fun showFollowLoginHint(
    snackbarHostState: SnackbarHostState,
) {
    snackbarHostState.showSnackbar("Connectez-vous pour suivre un vendeur.")
}
