/*
 * Binds one product to a wishlist toggle callback as a no-argument action.
 */
package com.lanvato.pro.ui.home

import com.lanvato.pro.models.Product

class WishlistToggleAction(
    private val onWishlistToggle: (Product) -> Unit,
    private val product: Product,
): () -> Unit {
    override fun invoke() { onWishlistToggle(product) }

}
