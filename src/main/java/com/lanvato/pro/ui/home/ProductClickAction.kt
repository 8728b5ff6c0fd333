/*
 * Binds one product to a click callback, giving a no-argument action.
 */
package com.lanvato.pro.ui.home

import com.lanvato.pro.models.Product

class ProductClickAction(
    private val onProductClick: (Product) -> Unit,
    private val product: Product,
): () -> Unit {
    override fun invoke() { onProductClick(product) }

}
