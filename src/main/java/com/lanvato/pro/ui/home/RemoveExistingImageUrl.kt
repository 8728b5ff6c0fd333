/*
 * Callable that removes one URL from the view model's existingImageUrls when invoked.
 */
package com.lanvato.pro.ui.home

import com.lanvato.pro.viewmodels.SellViewModel

internal class RemoveExistingImageUrl(
    private val viewModel: SellViewModel,
    private val url: String
) : () -> Unit {
    override fun invoke() {
        viewModel.existingImageUrls.remove(url)
    }
}
