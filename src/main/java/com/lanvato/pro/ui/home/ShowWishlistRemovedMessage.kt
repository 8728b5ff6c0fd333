/*
 * Shows a French snackbar confirming removal from the wishlist; it suspends until dismissed.
 */
package com.lanvato.pro.ui.home

import androidx.compose.material3.SnackbarHostState

internal suspend fun showWishlistRemovedMessage(
    snackbarHostState: SnackbarHostState,
) {
    snackbarHostState.showSnackbar("Retiré de vos souhaits.")
}
