package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.lanvato.pro.models.Product

/**
 * Tap guard: visitors get the login dialog instead of selecting a product.
 */
internal class ProductTapHandler(
    private val isVisitorModeDelegate: State<Boolean>,
    private val showLoginDialogDelegate: MutableState<Boolean>,
    private val selectedProductDelegate: MutableState<Product?>
) : (Product) -> Unit {
    override fun invoke(it: Product) {
        // Visitor mode is read at tap time, so switching modes affects later taps immediately.
        if (isVisitorModeDelegate.value) showLoginDialogDelegate.value = true
        else selectedProductDelegate.value = it
    }
}
