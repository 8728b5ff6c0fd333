package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState

/**
 * Confirm action for the price edit dialog, reading both text fields when invoked.
 */
internal class ConfirmPriceEdit(
    private val onUpdatePrice: (Double, Double?) -> Unit,
    private val newPriceText: MutableState<String>,
    private val originalPriceText: MutableState<String>,
    private val showPriceEditDialog: MutableState<Boolean>,
) : () -> Unit
{
    override fun invoke() {
        // Unparseable or empty new-price text is refused: nothing is sent and the dialog stays open.
        val newPrice = this.newPriceText.value.toDoubleOrNull() ?: return
        // Original price stays null when its text is empty or not a number.
        val origPrice = this.originalPriceText.value.toDoubleOrNull()
        this.onUpdatePrice(newPrice, origPrice)
        // The dialog closes only after the callback returns; a throwing callback leaves it open.
        this.showPriceEditDialog.value = false
    }
}
