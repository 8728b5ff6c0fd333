/*
 * A product callback that stores the given product in the shared fullscreen state, replacing any
 * earlier one.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState

import com.lanvato.pro.models.Product

internal class FullscreenProductSetter(
    private val fullscreenProduct: MutableState<Product?>
) : (Product) -> Unit {
    override fun invoke(product: Product) { fullscreenProduct.value = product }
}
