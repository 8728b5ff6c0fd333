/*
 * Shows a French snackbar confirming an item was added to the wishlist.
 */
package com.lanvato.pro.ui.home

import androidx.compose.material3.SnackbarHostState

internal suspend fun showWishlistAddedMessage(
    snackbarHostState: SnackbarHostState,
) {
    snackbarHostState.showSnackbar("Ajouté à votre liste de souhaits.")
}
