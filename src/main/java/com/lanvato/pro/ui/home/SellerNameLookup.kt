/*
 * A string callback that returns the view model's display name for a raw seller value.
 */
package com.lanvato.pro.ui.home

import com.lanvato.pro.viewmodels.HomeViewModel

internal class SellerNameLookup(
    private val viewModel: HomeViewModel
) : (String) -> String {
    override fun invoke(raw: String): String = viewModel.sellerDisplayName(raw)
}
