package com.lanvato.pro.ui.home

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Confirms that an item was added to the wishlist. */
private class WishlistAddHandler(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        // Launched so the caller returns at once; showSnackbar would otherwise suspend until
        // dismissal.
        scope.launch { snackbarHostState.showSnackbar("Ajouté à votre liste de souhaits.") }
    }
}
