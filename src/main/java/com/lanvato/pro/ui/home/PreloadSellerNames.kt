/*
 * A product-list callback that passes the whole list unchanged to the view model's seller-name
 * preloading.
 */
package com.lanvato.pro.ui.home

import com.lanvato.pro.models.Product
import com.lanvato.pro.viewmodels.HomeViewModel

internal class PreloadSellerNames(
    private val viewModel: HomeViewModel
) : (List<Product>) -> Unit {
    override fun invoke(products: List<Product>) { viewModel.preloadSellerNames(products) }
}
