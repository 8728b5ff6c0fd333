/*
 * A tap callback that checks visitor mode first: visitors get the login dialog, and everyone else
 * sets the selected product.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.lanvato.pro.models.Product

internal class ProductTapHandler(
    private val isVisitorMode: State<Boolean>,
    private val showLoginDialog: MutableState<Boolean>,
    private val selectedProduct: MutableState<Product?>
) : (Product) -> Unit {
    override fun invoke(product: Product) {
        // For visitors the selection is never written, so a tap cannot open a product.
        if (isVisitorMode.value) showLoginDialog.value = true
        else selectedProduct.value = product
    }
}
