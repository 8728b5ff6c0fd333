package com.lanvato.pro.ui.home

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The launch keeps the callback synchronous; the snackbar outlives it only while the scope is
 * active.
 */
internal fun wishlistRemovedAction(
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
): () -> Unit = { scope.launch { showWishlistRemovedMessage(snackbarHostState) } }
