/*
 * A string callback that returns the view model's display name for a raw seller value, with the
 * same behaviour as SellerNameLookup.
 */
package com.lanvato.pro.ui.home

import com.lanvato.pro.viewmodels.HomeViewModel

internal class SellerNameLookupAlt(
    private val viewModel: HomeViewModel
) : (String) -> String {
    override fun invoke(raw: String): String = viewModel.sellerDisplayName(raw)
}
