/*
 * Click action that resubmits a stored recent search as the current query through the view model.
 */
package com.lanvato.pro.ui.home

import com.lanvato.pro.viewmodels.SearchViewModel

internal class RecentSearchClick(
    private val viewModel: SearchViewModel,
    private val recent: String
) : () -> Unit {
    override fun invoke() {
        viewModel.onSearchQueryChanged(recent)
    }
}
