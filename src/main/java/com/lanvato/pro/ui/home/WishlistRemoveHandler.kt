/*
 * Shows a removal confirmation snackbar from the given scope without blocking the caller.
 */
package com.lanvato.pro.ui.home

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class WishlistRemoveHandler(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        // showSnackbar suspends until the snackbar is dismissed, so it runs in a launched
        // coroutine.
        scope.launch { snackbarHostState.showSnackbar("Retiré de vos souhaits.") }
    }
}
