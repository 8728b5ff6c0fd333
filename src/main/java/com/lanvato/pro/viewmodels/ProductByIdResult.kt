/*
 * Passes the captured product to onResult, or passes null when the model reports the product's
 * seller as blocked.
 */
package com.lanvato.pro.viewmodels

import com.lanvato.pro.models.Product

internal class ProductByIdResult(
    private val onResult: (Product?) -> Unit,
    private val model: HomeViewModel,
    private val product: Product,
) : (String) -> Unit {
    override fun invoke(sellerUid: String) = onResult(product.takeIf { !model.isBlockedSeller(product.sellerId) })
}
