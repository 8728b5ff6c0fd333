/*
 * A wishlist tap callback that checks visitor mode first. Visitors get the login dialog, and for
 * everyone else the view model toggles the product, receiving an added action and a removed action
 * as callbacks.
 */
package com.lanvato.pro.ui.home

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.lanvato.pro.models.Product
import com.lanvato.pro.viewmodels.HomeViewModel

import kotlinx.coroutines.CoroutineScope

internal class WishlistToggleHandler(
    private val viewModel: HomeViewModel,
    private val isVisitorMode: State<Boolean>,
    private val showLoginDialog: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState
) : (Product) -> Unit {
    override fun invoke(product: Product) {
        if (isVisitorMode.value) showLoginDialog.value = true
        else viewModel.toggleWishlist(product, WishlistAddedAction(scope, snackbarHostState), WishlistRemovedAction(scope, snackbarHostState))
    }
}
