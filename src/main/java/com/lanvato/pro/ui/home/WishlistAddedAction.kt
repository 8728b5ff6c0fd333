/*
 * Two builders for the wishlist-added callback, a class and a factory function. Each launches a
 * new coroutine in the given scope every time it is invoked, so repeated calls queue separate
 * snackbar requests.
 */
package com.lanvato.pro.ui.home

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class WishlistAddedAction(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            WishlistAddedCoroutine(snackbarHostState).run()
        }
    }
}

/**
 * The function form calls showWishlistAddedMessage rather than WishlistAddedCoroutine.
 */
internal fun wishlistAddedAction(
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
): () -> Unit = { scope.launch { showWishlistAddedMessage(snackbarHostState) } }
