/*
 * Reports a product through the view model, then confirms it to the user with a snackbar.
 */
package com.lanvato.pro.ui.home

import androidx.compose.material3.SnackbarHostState
import com.lanvato.pro.models.Product
import com.lanvato.pro.viewmodels.HomeViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ReportProductAction(
    private val viewModel: HomeViewModel,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState
) : (Product) -> Unit {
    override fun invoke(product: Product) {
        viewModel.reportProduct(product)
        // The snackbar is launched once reportProduct returns, without checking its outcome, and
        // runs in its own coroutine so this call does not wait for it.
        scope.launch { snackbarHostState.showReportedSnackbar() }
    }
}
