/*
 * Stores each typed original-price string as is; confirm parses it, passing null if unparseable.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState

internal class OriginalPriceTextChanged(
    private val originalPriceText: MutableState<String>,
) : (String) -> Unit
{
    override fun invoke(text: String) {
        this.originalPriceText.value = text
    }
}
