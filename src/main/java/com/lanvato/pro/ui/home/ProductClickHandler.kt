/*
 * Handles a product click by storing the product as the selected one, or in visitor mode raises
 * the login dialog flag and leaves the selection unchanged.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lanvato.pro.models.Product

class ProductClickHandler(
    private val isVisitorModeState: State<Boolean>,
    private val showLoginDialogState: MutableState<Boolean>,
    private val selectedProductState: MutableState<Product?>
) : (Product) -> Unit {
    override fun invoke(product: Product) {
        if (isVisitorModeState.value) {
            showLoginDialogState.value = true
        } else {
            selectedProductState.value = product
        }
    }
}
