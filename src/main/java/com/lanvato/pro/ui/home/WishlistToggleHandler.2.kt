package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lanvato.pro.models.Product
import com.lanvato.pro.viewmodels.HomeViewModel
import kotlinx.coroutines.launch

class WishlistToggleHandler(
    private val viewModel: HomeViewModel,
    private val isVisitorModeState: State<Boolean>,
    private val showLoginDialogState: MutableState<Boolean>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val snackbarHostState: androidx.compose.material3.SnackbarHostState
) : Function1<com.lanvato.pro.models.Product, Unit> {
    /**
     * Same visitor gate as product clicks: visitors get the login dialog, not a toggle.
     */
    override fun invoke(product: Product) {
        if (isVisitorModeState.value) {
            showLoginDialogState.value = true
        } else {
            // The view model decides the direction; the first callback reports an add, the second
            // a removal, each showing its snackbar in scope.
            viewModel.toggleWishlist(
                product,
                { scope.launch { snackbarHostState.showSnackbar("Ajouté.") } },
                { scope.launch { snackbarHostState.showSnackbar("Retiré.") } }
            )
        }
    }
}
