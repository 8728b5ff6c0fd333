/*
 * Forwards a list of products to the view model's preloadSellerNames, as a callback taking one
 * argument.
 */
package com.lanvato.pro.ui.home

import com.lanvato.pro.models.Product
import com.lanvato.pro.viewmodels.HomeViewModel

class SellerNamesPreloader(
    private val viewModel: HomeViewModel
) : (List<Product>) -> Unit {
    override fun invoke(products: List<Product>) =
        viewModel.preloadSellerNames(products)
}
