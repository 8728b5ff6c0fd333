package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState
import com.lanvato.pro.models.Product

/**
 * Opens a product fullscreen by writing it into the shared state.
 */
class FullscreenProductSetter(
    private val fullscreenProductState: MutableState<Product?>
) : Function1<com.lanvato.pro.models.Product, Unit> {
    override fun invoke(product: Product) {
        fullscreenProductState.value = product
    }
}
