/*
 * Shows a French snackbar asking the user to log in to use the wishlist.
 */
package com.lanvato.pro.ui.home

import androidx.compose.material3.SnackbarHostState

internal suspend fun showWishlistLoginHint(
    snackbarHostState: SnackbarHostState,
) {
    snackbarHostState.showSnackbar("Connectez-vous pour votre liste de souhaits.")
}
