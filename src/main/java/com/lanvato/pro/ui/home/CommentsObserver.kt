/*
 * Starts observing comments for a non-null product id and stops observing them when given null.
 */
package com.lanvato.pro.ui.home

import com.lanvato.pro.viewmodels.HomeViewModel

class CommentsObserver(
    private val viewModel: HomeViewModel
) : (String?) -> Unit {
    override fun invoke(productId: String?) {
        if (productId != null) viewModel.observeComments(productId) else viewModel.stopObservingComments()
    }
}
