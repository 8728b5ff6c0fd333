/*
 * Stores each typed new-price string as is; ConfirmPriceEdit parses it only on confirm.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState

internal class NewPriceTextChanged(
    private val newPriceText: MutableState<String>,
) : (String) -> Unit
{
    override fun invoke(text: String) {
        this.newPriceText.value = text
    }
}
