package com.lanvato.pro.ui.home

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

/** Asks a guest to log in before using the wishlist. */
private class WishlistLoginPrompt(
    private val snackbarHostState: SnackbarHostState,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is unused; showSnackbar suspends the caller until the message is
     * dismissed.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        snackbarHostState.showSnackbar("Connectez-vous pour votre liste de souhaits.")
    }
}
