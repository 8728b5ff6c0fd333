/*
 * Writes each edited text into the shared draft state, replacing the previous value.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState

internal class DraftChangeHandler(
    private val draft: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        draft.value = text
    }
}
