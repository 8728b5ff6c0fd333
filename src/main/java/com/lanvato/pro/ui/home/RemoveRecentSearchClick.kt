/*
 * Click action that deletes one entry from recent searches through the view model.
 */
package com.lanvato.pro.ui.home

import com.lanvato.pro.viewmodels.SearchViewModel

internal class RemoveRecentSearchClick(
    private val viewModel: SearchViewModel,
    private val recent: String
) : () -> Unit {
    override fun invoke() {
        viewModel.removeRecentSearch(recent)
    }
}
