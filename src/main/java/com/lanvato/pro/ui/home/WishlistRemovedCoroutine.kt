/*
 * A suspend step that shows the short French removed confirmation in the snackbar host.
 */
package com.lanvato.pro.ui.home

import androidx.compose.material3.SnackbarHostState

internal class WishlistRemovedCoroutine(
    private val snackbarHostState: SnackbarHostState
) {
    suspend fun run() { snackbarHostState.showSnackbar("Retiré.") }
}
