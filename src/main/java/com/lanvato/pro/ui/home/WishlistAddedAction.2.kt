package com.lanvato.pro.ui.home

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Launching in the scope lets the returned callback stay non-suspending for plain click handlers.
 */
internal fun wishlistAddedAction(
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
): () -> Unit = { scope.launch { showWishlistAddedMessage(snackbarHostState) } }
