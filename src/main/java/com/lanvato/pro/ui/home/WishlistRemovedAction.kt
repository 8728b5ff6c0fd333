/*
 * Two builders for the wishlist-removed callback, a class and a factory function. Each launches a
 * new coroutine in the given scope every time it is invoked, so repeated calls queue separate
 * snackbar requests.
 */
package com.lanvato.pro.ui.home

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class WishlistRemovedAction(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            WishlistRemovedCoroutine(snackbarHostState).run()
        }
    }
}

/**
 * The function form calls showWishlistRemovedMessage rather than WishlistRemovedCoroutine.
 */
internal fun wishlistRemovedAction(
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
): () -> Unit = { scope.launch { showWishlistRemovedMessage(snackbarHostState) } }
