/*
 * Sets the show-all-suggested-sellers flag to true; this callback never sets it back to false.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState

class ShowAllSuggestedSellersAction(
    private val showAllSuggestedSellersState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAllSuggestedSellersState.value = true
    }
}
