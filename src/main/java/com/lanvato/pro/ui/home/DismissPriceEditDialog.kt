/*
 * Dismiss handler that hides the price-edit dialog without sending any price update.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState

internal class DismissPriceEditDialog(
    private val showPriceEditDialog: MutableState<Boolean>,
) : () -> Unit
{
    override fun invoke() {
        this.showPriceEditDialog.value = false
    }
}
